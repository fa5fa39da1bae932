/*
 * Another name for LoadedQuery.
 */
package unnamed

typealias QueryState = LoadedQuery
