/*
 * Request body of a password change: the user, the current password and the new password, mapped
 * to JSON and XML under the same names. Each field can be set by its setter or by a fluent method
 * that returns this, and unset fields are left out of the output. equals and hashCode use all
 * three fields. toString shows the user but always masks both passwords, so the object can be
 * logged.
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
 * A change of the user's own password.
 */
@ApiModel(description = "A change of the user's own password.")
@Validated
@NotUndefined

@JacksonXmlRootElement(localName = "PasswordsObject")
@XmlRootElement(name = "PasswordsObject")
@XmlAccessorType(XmlAccessType.FIELD)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class PasswordsObject {
  /**
   * Named user here, not username as in the login credentials, in both the JSON and the XML names.
   */
  @JsonProperty("user")
  @JacksonXmlProperty(localName = "user")
  private String user = null;

  @JsonProperty("currentPassword")
  @JacksonXmlProperty(localName = "currentPassword")
  private String currentPassword = null;

  @JsonProperty("newPassword")
  @JacksonXmlProperty(localName = "newPassword")
  private String newPassword = null;

  public PasswordsObject user(String user) {
    this.user = user;
    return this;
  }

   /**
   * The user whose password changes.
   * @return user
  **/
  @ApiModelProperty("The user whose password changes.")
  public String getUser() {
    return user;
  }

  public void setUser(String user) {
    this.user = user;
  }

  public PasswordsObject currentPassword(String currentPassword) {
    this.currentPassword = currentPassword;
    return this;
  }

   /**
   * The current password.
   * @return currentPassword
  **/
  @ApiModelProperty("The current password.")
  public String getCurrentPassword() {
    return currentPassword;
  }

  public void setCurrentPassword(String currentPassword) {
    this.currentPassword = currentPassword;
  }

  /**
   * Fluent setter, as in new PasswordsObject().user(u).currentPassword(c).newPassword(n).
   */
  public PasswordsObject newPassword(String newPassword) {
    this.newPassword = newPassword;
    return this;
  }

   /**
   * The new password.
   * @return newPassword
  **/
  @ApiModelProperty("The new password.")
  public String getNewPassword() {
    return newPassword;
  }

  public void setNewPassword(String newPassword) {
    this.newPassword = newPassword;
  }


  @Override
  public boolean equals(java.lang.Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    PasswordsObject other = (PasswordsObject) o;
    // Both passwords count, so two changes for the same user are not equal if either password
    // differs.
    return Objects.equals(this.user, other.user) &&
        Objects.equals(this.currentPassword, other.currentPassword) &&
        Objects.equals(this.newPassword, other.newPassword);
  }

  @Override
  public int hashCode() {
    // Hashes the same three fields that equals compares, so equal objects share a hash.
    return Objects.hash(user, currentPassword, newPassword);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("class PasswordsObject {\n");
    sb.append("    user: ").append(toIndentedString(user)).append("\n");
    // The same mask is printed for both password fields whatever they hold, null included, so a
    // logged line never shows whether a password was set.
    sb.append("    currentPassword: ").append(toIndentedString("*****")).append("\n");
    sb.append("    newPassword: ").append(toIndentedString("*****")).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Indents each line after the first by four spaces; null prints as the text null.
   */
  private String toIndentedString(java.lang.Object o) {
    if (o == null) {
      return "null";
    }
    return o.toString().replace("\n", "\n    ");
  }
}
