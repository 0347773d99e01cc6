/*
 * Postal address model; every field is an object type, so missing parts stay null rather than
 * taking defaults.
 */
package com.zaltavio.api.v2.model;

import com.zaltavio.api.v2.annotations.ApiField;
import com.zaltavio.api.v2.annotations.Documented;

import java.io.Serializable;

/**
 * Serializable, as RestUser carries it.
 */
@Documented(description = "A postal address.", name = "address")
public class RestAddress implements Serializable {

    @ApiField("Street and number.")
    public String streetAddress;

    @ApiField("City.")
    public String city;

    @ApiField("State code.")
    public String state;

    @ApiField("Postal code.")
    public String postalCode;

    /**
     * Integer, so an absent value stays null instead of becoming 0.
     */
    @ApiField("Id of the metro area this address is in.")
    public Integer metroId;
}
