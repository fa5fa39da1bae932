/*
 * Gives LoadedQuery a second name; both names refer to one class.
 */
package unnamed

typealias LoadedData = LoadedQuery
