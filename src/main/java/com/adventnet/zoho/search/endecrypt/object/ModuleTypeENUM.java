/*
 * Names the kinds of data handled by encryption: strings, files and database values.
 */
package com.adventnet.zoho.search.endecrypt.object;

public enum ModuleTypeENUM {
    STRING, FILE , DB
}
