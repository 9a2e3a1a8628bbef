package com.ralnoro.util;

/**
 * Checks files on a server (a data provider hands one out per logical server, when it has one).
 */
public interface FileValidatorInterface {
}
