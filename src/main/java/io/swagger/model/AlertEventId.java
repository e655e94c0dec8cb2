/*
 * Read-only model of one alert event id. Jackson fills the id from JSON, and a null id is left out
 * when the object is written back.
 */
package io.swagger.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import org.springframework.validation.annotation.Validated;

/**
 * The id of an alert event that the listener acknowledges.
 */
@ApiModel(description = "The id of an alert event that the listener acknowledges.")
@Validated
@JsonInclude(JsonInclude.Include.NON_NULL)
public class AlertEventId {
  /**
   * There is no setter; Jackson writes this field directly through the annotation.
   */
  @JsonProperty("eventId")
  private Integer eventId = null;

  @ApiModelProperty("The id of the alert event.")
  public Integer getEventId() {
    return eventId;
  }

  @Override
  public String toString() {
    // Prints the bare number, or the text null when the id is unset.
    return String.valueOf(eventId);
  }
}
