/*
 * Mutable model of the alerts stream's state: one status from a fixed set of four, a message, and
 * a last-change timestamp. Every field starts as null and is left out of the JSON until it is set,
 * so a reader sees only the fields that were filled.
 */
package io.swagger.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import org.springframework.validation.annotation.Validated;

/**
 * The status of the external alerts stream.
 */
@ApiModel(description = "The status of the external alerts stream.")
@Validated
@JsonInclude(JsonInclude.Include.NON_NULL)
public class AlertsStreamStatus {
  /**
   * UP: a listener is connected; DOWN: none is registered or connected; ERROR: sending alerts
   * failed; UNAVAILABLE: the status cannot be read.
   */
  public enum StatusEnum {
    /**
     * Jackson writes these by constant name, so renaming a constant changes the JSON value that
     * clients receive.
     */
    UP, DOWN, ERROR, UNAVAILABLE
  }

  @JsonProperty("status")
  private StatusEnum status = null;

  @JsonProperty("message")
  private String message = null;

  /**
   * Kept as a plain string; nothing here parses or checks the ISO-8601 form.
   */
  @JsonProperty("lastUpdated")
  private String lastUpdated = null;

  @ApiModelProperty("The status of the stream.")
  public StatusEnum getStatus() {
    return status;
  }

  public void setStatus(StatusEnum status) {
    this.status = status;
  }

  @ApiModelProperty("What the status means.")
  public String getMessage() {
    return message;
  }

  public void setMessage(String message) {
    this.message = message;
  }

  @ApiModelProperty("When the status last changed (ISO-8601).")
  public String getLastUpdated() {
    return lastUpdated;
  }

  public void setLastUpdated(String lastUpdated) {
    this.lastUpdated = lastUpdated;
  }
}
