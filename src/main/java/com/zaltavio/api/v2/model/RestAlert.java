/*
 * Alert model whose targetId is read together with type: the type says what kind of record the id
 * belongs to.
 */
package com.zaltavio.api.v2.model;

import com.zaltavio.api.v2.annotations.ApiField;
import com.zaltavio.api.v2.annotations.Documented;

import java.util.Date;

/**
 * type is a String, as more kinds exist than the app handles.
 */
@Documented(description = "An alert for the user.", name = "alert")
public class RestAlert {

    @ApiField("When the alert was raised.")
    public Date dateAdded;

    @ApiField("Title.")
    public String title;

    @ApiField("Text.")
    public String description;

    /**
     * Long, so an absent id stays null.
     */
    @ApiField("Id of what the alert is about, e.g. a transaction.")
    public Long targetId;

    @ApiField("Kind of alert, e.g. TRANSACTION2 or FRIENDREQUEST.")
    public String type;
}
