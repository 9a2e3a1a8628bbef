/*
 * Creates the format catalogue; the second variant also takes the default locale for format
 * descriptions.
 */
package com.ralnoro.iquery.metadata.serverprop.formats;

import java.util.Locale;

/**
 * Builds the format catalogue.
 */
public interface SASFormatDescriptionsBuilder {

    SASFormatDescriptions build() throws SASFormatException;

    SASFormatDescriptions build(Locale descDefaultlocale) throws SASFormatException;
}
