/*
 * Read-only model of one alert type's template, filled by Jackson from JSON. It holds the type
 * name and the ordered list of field names. Either may be absent, and null fields are left out on
 * output.
 */
package io.swagger.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

import org.springframework.validation.annotation.Validated;

/**
 * The JSON template of an alert type: the alert fields that the listener gets for it.
 */
@ApiModel(description = "The JSON template of an alert type: the alert fields that the listener gets for it.")
@Validated
@JsonInclude(JsonInclude.Include.NON_NULL)
public class AlertsStreamTemplate {
  @JsonProperty("alertType")
  private String alertType = null;

  /**
   * The getter returns this list itself, not a copy, so callers share the list that Jackson built.
   */
  @JsonProperty("fields")
  private List<String> fields = null;

  @ApiModelProperty("The alert type; without one, the template of every type that has none of its own.")
  public String getAlertType() {
    return alertType;
  }

  @ApiModelProperty("The alert fields, in the order they are sent.")
  public List<String> getFields() {
    return fields;
  }
}
