package com.wisecoders.dbschema.schema

import unnamed.Envoy

/**
 * Opens working sessions on the database; each session is titled for its purpose.
 */
fun interface Connector {
    /**
     * The caller owns the returned session and closes it when done.
     */
    fun startEnvoy(title: String): Envoy
}
