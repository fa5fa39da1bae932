package unnamed

/** What a grid keeps over a rebuild: its selection and its empty tiles. */
data class CellSnapshot(val containerId: String, val selectedId: String?, val missing: List<BlockRef>)
