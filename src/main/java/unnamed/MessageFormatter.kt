/*
 * Another name for LocalizedStrings, usable wherever that class is expected.
 */
package unnamed

typealias MessageFormatter = LocalizedStrings
