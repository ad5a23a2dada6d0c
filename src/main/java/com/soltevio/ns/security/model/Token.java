/*
 * An empty, deprecated document type mapped to the security.token collection, with no fields.
 */
package com.soltevio.ns.security.model;

import org.springframework.data.mongodb.core.mapping.Document;

@Deprecated
@Document(collection = "security.token")
public class Token {
}
