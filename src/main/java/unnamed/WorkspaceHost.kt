package unnamed

/** Anything that works inside a workspace: the workspace itself and its dialogs. */
interface WorkspaceHost {
    /**
     * Dialogs reach the workspace's connector, project and executor through this.
     */
    val workspace: Workspace
}
