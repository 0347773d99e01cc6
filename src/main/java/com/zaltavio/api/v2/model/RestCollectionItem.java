/*
 * Marker model with no fields; it carries only its documented name.
 */
package com.zaltavio.api.v2.model;

import com.zaltavio.api.v2.annotations.Documented;

@Documented(description = "An item of a user collection, e.g. a bookmark.", name = "collectionItem")
public class RestCollectionItem {
}
