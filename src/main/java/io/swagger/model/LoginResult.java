/*
 * Response body of a login: the user, the session token and the server version, mapped to JSON and
 * XML under the same names. Each field has a getter, a setter and a fluent method that returns
 * this for chaining. Unset fields are left out of the output. equals, hashCode and toString all
 * cover the same three fields.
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
 * The session that a login opened.
 */
@ApiModel(description = "The session that a login opened.")
@Validated
@NotUndefined

@JacksonXmlRootElement(localName = "LoginResult")
@XmlRootElement(name = "LoginResult")
@XmlAccessorType(XmlAccessType.FIELD)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class LoginResult {
  @JsonProperty("username")
  @JacksonXmlProperty(localName = "username")
  private String username = null;

  @JsonProperty("token")
  @JacksonXmlProperty(localName = "token")
  private String token = null;

  @JsonProperty("version")
  @JacksonXmlProperty(localName = "version")
  private String version = null;

  /**
   * Fluent setter. For example, new LoginResult().username(u).token(t).version(v) builds the whole
   * response in one expression.
   */
  public LoginResult username(String username) {
    this.username = username;
    return this;
  }

   /**
   * The user who logged in.
   * @return username
  **/
  @ApiModelProperty("The user who logged in.")
  public String getUsername() {
    return username;
  }

  public void setUsername(String username) {
    this.username = username;
  }

  public LoginResult token(String token) {
    this.token = token;
    return this;
  }

   /**
   * The session token, sent as Authorization: Bearer on later calls.
   * @return token
  **/
  @ApiModelProperty("The session token, sent as Authorization: Bearer on later calls.")
  public String getToken() {
    return token;
  }

  public void setToken(String token) {
    this.token = token;
  }

  public LoginResult version(String version) {
    this.version = version;
    return this;
  }

   /**
   * The server version.
   * @return version
  **/
  @ApiModelProperty("The server version.")
  public String getVersion() {
    return version;
  }

  public void setVersion(String version) {
    this.version = version;
  }


  @Override
  public boolean equals(java.lang.Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    LoginResult other = (LoginResult) o;
    // Two results are equal only when user, token and version all match. Objects.equals counts two
    // nulls as a match.
    return Objects.equals(this.username, other.username) &&
        Objects.equals(this.token, other.token) &&
        Objects.equals(this.version, other.version);
  }

  @Override
  public int hashCode() {
    // Built from the same three fields as equals, so equal results always share a hash.
    return Objects.hash(username, token, version);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class LoginResult {\n");
    sb.append("    username: ").append(toIndentedString(username)).append("\n");
    sb.append("    token: ").append(toIndentedString(token)).append("\n");
    sb.append("    version: ").append(toIndentedString(version)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Indents each line after a line break by four spaces so multi-line values stay nested; null
   * becomes the text null.
   */
  private String toIndentedString(java.lang.Object o) {
    if (o == null) {
      return "null";
    }
    return o.toString().replace("\n", "\n    ");
  }
}
