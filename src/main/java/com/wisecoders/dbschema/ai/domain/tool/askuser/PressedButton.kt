/*
 * Lists the two buttons an AskUserResult records as pressed.
 */
package com.wisecoders.dbschema.ai.domain.tool.askuser

enum class PressedButton { OK, CANCEL }
