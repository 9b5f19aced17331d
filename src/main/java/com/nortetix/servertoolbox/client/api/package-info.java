/**
 * Places this package's JAXB types and elements in the service's target namespace.
 */
@XmlSchema(namespace = "http://api.servertoolbox.nortetix.com/")
package com.nortetix.servertoolbox.client.api;

import jakarta.xml.bind.annotation.XmlSchema;
