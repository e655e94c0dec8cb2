/*
 * Holds the answer to a CLI client lookup for a reported Python version. It carries a supported
 * flag plus, according to the property docs, the client version, the wheel and bundle filenames,
 * the minimum Python version and a documentation link. Jackson (JSON and XML) and JAXB read the
 * annotated fields directly, and null fields are left out of JSON output. Each property has a
 * fluent setter that returns this for chaining alongside a plain bean setter. equals, hashCode and
 * toString all cover the same six fields.
 */
package io.swagger.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import io.swagger.configuration.NotUndefined;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.Objects;

import org.springframework.validation.annotation.Validated;

/**
 * Resolution of the CLI real client + libs bundle for a reported Python version.
 */
@ApiModel(description = "Resolution of the CLI real client + libs bundle for a reported Python version.")
@Validated
@NotUndefined

@JacksonXmlRootElement(localName = "CliManifestResponse")
@XmlRootElement(name = "CliManifestResponse")
@XmlAccessorType(XmlAccessType.FIELD)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class CliManifestResponse {
  /**
   * A Boolean wrapper rather than a primitive, so an unset value stays null and is omitted from
   * JSON instead of being written as false.
   */
  @JsonProperty("supported")
  @JacksonXmlProperty(localName = "supported")
  private Boolean supported = null;

  @JsonProperty("version")
  @JacksonXmlProperty(localName = "version")
  private String version = null;

  @JsonProperty("wheelFile")
  @JacksonXmlProperty(localName = "wheelFile")
  private String wheelFile = null;

  @JsonProperty("bundleFile")
  @JacksonXmlProperty(localName = "bundleFile")
  private String bundleFile = null;

  @JsonProperty("minRequiredPython")
  @JacksonXmlProperty(localName = "minRequiredPython")
  private String minRequiredPython = null;

  @JsonProperty("docUrl")
  @JacksonXmlProperty(localName = "docUrl")
  private String docUrl = null;

  /**
   * Returns this so calls can be chained, for example new
   * CliManifestResponse().supported(true).version(v).
   */
  public CliManifestResponse supported(Boolean supported) {
    this.supported = supported;
    return this;
  }

   /**
   * True when the reported Python meets the server-owned threshold.
   * @return supported
  **/
  @ApiModelProperty("True when the reported Python meets the server-owned threshold.")
  public Boolean isSupported() {
    return supported;
  }

  public void setSupported(Boolean supported) {
    this.supported = supported;
  }

  public CliManifestResponse version(String version) {
    this.version = version;
    return this;
  }

   /**
   * Real client version (only when supported).
   * @return version
  **/
  @ApiModelProperty("Real client version (only when supported).")
  public String getVersion() {
    return version;
  }

  /**
   * The plain setter has the same effect as version(String) but returns nothing, for tools that
   * expect bean-style setters.
   */
  public void setVersion(String version) {
    this.version = version;
  }

  public CliManifestResponse wheelFile(String wheelFile) {
    this.wheelFile = wheelFile;
    return this;
  }

   /**
   * Real client wheel filename to download (only when supported).
   * @return wheelFile
  **/
  @ApiModelProperty("Real client wheel filename to download (only when supported).")
  public String getWheelFile() {
    return wheelFile;
  }

  public void setWheelFile(String wheelFile) {
    this.wheelFile = wheelFile;
  }

  public CliManifestResponse bundleFile(String bundleFile) {
    this.bundleFile = bundleFile;
    return this;
  }

   /**
   * Current libs bundle filename for the OS (only when supported).
   * @return bundleFile
  **/
  @ApiModelProperty("Current libs bundle filename for the OS (only when supported).")
  public String getBundleFile() {
    return bundleFile;
  }

  public void setBundleFile(String bundleFile) {
    this.bundleFile = bundleFile;
  }

  public CliManifestResponse minRequiredPython(String minRequiredPython) {
    this.minRequiredPython = minRequiredPython;
    return this;
  }

   /**
   * Minimum Python required for the current libs (message only).
   * @return minRequiredPython
  **/
  @ApiModelProperty("Minimum Python required for the current libs (message only).")
  public String getMinRequiredPython() {
    return minRequiredPython;
  }

  public void setMinRequiredPython(String minRequiredPython) {
    this.minRequiredPython = minRequiredPython;
  }

  public CliManifestResponse docUrl(String docUrl) {
    this.docUrl = docUrl;
    return this;
  }

   /**
   * BMC documentation URL for the upgrade notice.
   * @return docUrl
  **/
  @ApiModelProperty("BMC documentation URL for the upgrade notice.")
  public String getDocUrl() {
    return docUrl;
  }

  public void setDocUrl(String docUrl) {
    this.docUrl = docUrl;
  }


  @Override
  public boolean equals(java.lang.Object o) {
    if (this == o) {
      return true;
    }
    // Comparing getClass means an instance of a subclass never equals an instance of this class,
    // even when all six fields match.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    CliManifestResponse cliManifestResponse = (CliManifestResponse) o;
    // Objects.equals treats two nulls as equal, so two empty responses compare equal.
    return Objects.equals(this.supported, cliManifestResponse.supported) &&
        Objects.equals(this.version, cliManifestResponse.version) &&
        Objects.equals(this.wheelFile, cliManifestResponse.wheelFile) &&
        Objects.equals(this.bundleFile, cliManifestResponse.bundleFile) &&
        Objects.equals(this.minRequiredPython, cliManifestResponse.minRequiredPython) &&
        Objects.equals(this.docUrl, cliManifestResponse.docUrl);
  }

  @Override
  public int hashCode() {
    // Hashes the same six fields that equals compares, so equal objects always produce equal
    // hashes.
    return Objects.hash(supported, version, wheelFile, bundleFile, minRequiredPython, docUrl);
  }


  @Override
  public String toString() {
    // Writes one field per line, indented by four spaces, with a null field shown as the word
    // null.
    StringBuilder sb = new StringBuilder();
    sb.append("class CliManifestResponse {\n");
    
    sb.append("    supported: ").append(toIndentedString(supported)).append("\n");
    sb.append("    version: ").append(toIndentedString(version)).append("\n");
    sb.append("    wheelFile: ").append(toIndentedString(wheelFile)).append("\n");
    sb.append("    bundleFile: ").append(toIndentedString(bundleFile)).append("\n");
    sb.append("    minRequiredPython: ").append(toIndentedString(minRequiredPython)).append("\n");
    sb.append("    docUrl: ").append(toIndentedString(docUrl)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Convert the given object to string with each line indented by 4 spaces
   * (except the first line).
   */
  private String toIndentedString(java.lang.Object o) {
    if (o == null) {
      return "null";
    }
    // Indents any line breaks inside a value so multi-line text stays inside the block, for
    // example "a\nb" becomes "a\n    b".
    return o.toString().replace("\n", "\n    ");
  }
}
