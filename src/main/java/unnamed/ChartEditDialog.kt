package unnamed

import javafx.collections.FXCollections
import javafx.geometry.Insets
import javafx.geometry.Pos
import javafx.scene.Node
import javafx.scene.control.ComboBox
import javafx.scene.control.DialogEvent
import javafx.scene.control.Label
import javafx.scene.control.TextField
import javafx.scene.layout.ColumnConstraints
import javafx.scene.layout.GridPane
import javafx.scene.layout.HBox
import javafx.scene.layout.Priority
import javafx.scene.layout.Region
import javafx.scene.layout.VBox
import javafx.scene.paint.Color

class ChartEditDialog(
  private val host: WorkspaceHost,
  private val chart: ChartConfig,
  private val loaded: LoadedData?,
  private val dbId: String,
  private val taskRunner: BackgroundExecutor
) : BaseDialog(host), WorkspaceHost {

  // FIELDS
  // Slot names of the loaded data and the ones it marks as selected.
  private var slots: List<String> = loaded?.names ?: emptyList()
  /**
   * A null LoadedData gives an empty set.
   */
  private var enabledSlots: Set<String> = loaded.selectedNames()
  // Slot entries of the chart, grouped by kind.
  private val slotsByKind = LinkedHashMap<SlotType, MutableList<SlotEntry>>()

  init {
    for (slot in chart.slots) {
      // Entries keep the chart's order within each kind; kinds keep first-seen order.
      val list = slotsByKind.getOrPut(slot.kind) { mutableListOf() }
      list.add(slot)
    }
  }

  // Editors shown for the current chart type, by slot kind.
  private val editors = LinkedHashMap<SlotType, SlotEditor>()
  private val titleField = TextField(chart.title ?: "")
  private val typeCombo = ComboBox<ChartType>(FXCollections.observableArrayList(ChartType.all()))
  private val stackedCheck = strings.checkBox("stacked", chart.stacked)
  private val initialSource: DataSource? = chart.dataSource
  private var currentSource: DataSource? = initialSource
  // Source picked in the panel whose data has not been applied yet.
  private var pendingSource: DataSource? = null
  private val dataPane = DataPanel(
    this,
    chart,
    dbId,
    taskRunner,
    true,
    ::slotsReading,
    ::updateSource,
    ::applySelection,
    ::clearSlots,
    ::replaceInTitle
  )
  private val sourcesPane: SourcesPane = dataPane.resultPane
  private val slotGrid = GridPane()

  // CONSTRUCTION
  init {
    addEventHandler(DialogEvent.DIALOG_SHOWN) {
      // On first display with no loaded names, showing the current source makes the panel load
      // its names.
      val currentSource = dataPane.selected
      if (slots.isEmpty() && currentSource != null) {
        dataPane.showSource(currentSource)
      }
    }
  }

  fun changedSources(): Set<DataSource> = dataPane.addedSources

  fun schemaChanged() = dataPane.isSourcesChanged

  // INTERFACE
  override val workspace: Workspace
    get() = host.workspace

  // OVERRIDES
  // UI
  override fun createContentPane(): Node {
    titleField.id = "titleField"
    typeCombo.id = "typeCombo"
    typeCombo.converter = ChartTypeConverter(this)
    typeCombo.setCellFactory { ChartTypeCell(this) }
    typeCombo.buttonCell = ChartTypeCell(this)
    typeCombo.value = chart.type ?: ChartType.BAR
    // Slot fields depend on the selected chart type, so it rebuilds them after each change.
    typeCombo.valueProperty().addListener { _, _, _ -> rebuildSlotRows() }
    // The stacked option only applies to bar charts.
    stackedCheck.disableProperty().bind(typeCombo.valueProperty().isNotEqualTo(ChartType.BAR))

    // Prefills the panel with data loaded before the dialog opened, so no reload is needed for the
    // initial source.
    if (loaded != null && initialSource != null) {
      dataPane.applyResult(loaded, initialSource)
    }

    sourcesPane.setPrefSize(260.0, 460.0)

    rebuildSlotRows()
    val right = buildSlotPane()
    return sourcesPane.wrapInSplit(right, 980.0, 520.0)
  }

  override fun createButtons() {
    addOkButton()
    addCancelButton()
  }

  override fun apply(): DialogResult {
    // Captures the chosen type and source before handing the save to the task runner.
    val currentType = typeCombo.value
    val currentSource = dataPane.selected
    taskRunner.compute {
      saveChart(currentType, currentSource)
    }
    return DialogResult.CLOSE
  }

  // LAYOUT

  // Title, type and data source rows, then the slot grid and a hint.
  private fun buildSlotPane(): Node {
    val pane = GridPane()
    pane.hgap = 8.0
    pane.vgap = 10.0
    pane.padding = Insets(0.0, 0.0, 0.0, 10.0)
    val labelCol = ColumnConstraints()
    labelCol.minWidth = Region.USE_PREF_SIZE
    val controlCol = ColumnConstraints()
    controlCol.hgrow = Priority.ALWAYS
    pane.columnConstraints.addAll(labelCol, controlCol)

    var rowIndex = 0
    pane.addRow(rowIndex++, strings.withLabel("chartTitle", titleField), titleField)

    val typeBox = HBox(12.0, typeCombo, stackedCheck)
    typeBox.alignment = Pos.CENTER_LEFT
    pane.addRow(rowIndex++, strings.withLabel("chartType", typeCombo), typeBox)

    pane.addRow(rowIndex++, strings.withLabel("dataSource", dataPane.sourceCombo), dataPane.row)
    pane.add(slotGrid, 0, rowIndex++, 2, 1)

    val hint = strings.label("slotHint")
    hint.styleClass.add("text-muted")
    pane.add(hint, 0, rowIndex, 2, 1)
    return pane
  }

  // ACTIONS
  // Replaces a name inside the title text.
  private fun replaceInTitle(from: String, to: String) {
    titleField.text = NameValidator.replace(titleField.text, from, to)
  }

  // Tracks the selected source so a confirmed change can clear stale slots.
  private fun updateSource(selectedSource: DataSource?) {
    // Reselecting the same source object is ignored, so pendingSource stays as it was and no
    // pruning is scheduled.
    if (selectedSource != null && selectedSource !== currentSource) {
      currentSource = selectedSource
      pendingSource = selectedSource
    }
  }

  // Clears the known slot names and the selected ones.
  private fun clearSlots() {
    slots = emptyList()
    enabledSlots = emptySet()
  }

  // COMMANDS
  // Takes the loaded names; once the pending source arrives, drops entries that no longer exist.
  private fun applySelection(query: LoadedData, source: DataSource?) {
    slots = query.names
    enabledSlots = query.selectedNames()
    // Identity comparison: only the load for the source picked last clears pendingSource and
    // prunes entries; loads for any other source just refresh the names.
    val isSelected = source === pendingSource
    if (isSelected) {
      pendingSource = null
      removeInvalidEntries()
    }
  }

  // Removes entries whose slot name no longer exists in the data.
  private fun removeInvalidEntries() {
    for ((_, entries) in slotsByKind) {
      entries.removeAll { entry -> isStaleSlot(entry) }
    }
    rebuildSlotRows()
  }

  // GRID
  // Rebuilds one row per slot of the selected chart type.
  private fun rebuildSlotRows() {
    slotGrid.children.clear()
    val labelCol = ColumnConstraints()
    labelCol.minWidth = Region.USE_PREF_SIZE
    val ctrlCol = ColumnConstraints()
    ctrlCol.hgrow = Priority.ALWAYS
    slotGrid.columnConstraints.setAll(labelCol, ctrlCol)
    slotGrid.hgap = 8.0
    slotGrid.vgap = 8.0
    editors.clear()
    var rowCount = 0
    val specs = ChartCatalog.specsFor(typeCombo.value)
    for (spec in specs.specs) {
      val entries = slotsByKind.getOrPut(spec.type) { mutableListOf() }
      // Trimming happens on the live list in slotsByKind, so switching to a type with a ONE body
      // and back again does not restore the removed entries.
      while (spec.body == SlotBody.ONE && entries.size > 1) {
        entries.removeAt(entries.size - 1)
      }
      val editor = SlotEditor(
        spec = spec,
        strings = strings,
        entries = entries,
        options = { buildSlotOptions(spec) },
        isAllowed = { slot -> isSlotAllowed(spec, slot) },
        colorAt = { index -> editColor(spec, index) },
        editSlot = { index, slot -> editSlot(spec, index, slot) },
        onSplitChanged = ::slotsChanged
      )
      editor.maxWidth = Double.MAX_VALUE
      editors[spec.type] = editor
      val noteText = if (spec.body == SlotBody.ONE) {
        strings.text("oneItem.text")
      } else {
        strings.text("manyItems.text")
      }
      val field = strings.withLabel(spec.name, editor)
      val note = Label(noteText)
      note.styleClass.add("text-muted")
      val box = VBox(field, note)
      box.alignment = Pos.CENTER_LEFT
      slotGrid.addRow(rowCount++, box, editor)
    }
    // Runs once after every rebuild so the split hint reflects the current Y entry count.
    slotsChanged()
  }

  // Updates the split editor's hint from the number of Y slots.
  private fun slotsChanged() {
    // No Y entries counts as zero groups; the hint is flagged when there are two or more groups.
    val groupCount = slotsByKind[SlotType.Y]?.size ?: 0
    editors[SlotType.SPLIT]?.let { editor ->
      if (editor.spec.name == "slot.split") {
        editor.setSplitHint(groupCount > 1, strings.text("splitOff.text", groupCount.toString()))
      }
    }
    sourcesPane.refreshTree()
  }

  // VALIDATION
  // Slots must refer to loaded data and require selected fields if the important flag is true.
  private fun isSlotAllowed(spec: SlotSpec, name: String): Boolean {
    // While no names are loaded, every slot is accepted, so entries are not rejected before data
    // arrives. Template references always pass.
    return SlotNames.isTemplate(name) || slots.isEmpty() || (name in slots && (!spec.important || name in enabledSlots))
  }

  // Loaded names allowed for the slot, followed by template references to every column.
  private fun buildSlotOptions(spec: SlotSpec): List<String> {
    val source = slots.filter { s -> !spec.important || s in enabledSlots }
    // Columns appear as "{{name}}" templates, e.g. a column "Sales" becomes "{{Sales}}".
    val series = sourcesPane.allColumns().map { c -> "{{" + c.name + "}}" }
    return source + series
  }

  // A slot's own color wins over the palette color for its index.
  private fun editColor(spec: SlotSpec, index: Int): Color? {
    val entries = slotsByKind[spec.type]
    val colorName = entries?.getOrNull(index)?.colorName
    // A missing or unknown color name falls back to the palette color for the index.
    return SlotPalette.colorNamed(colorName) ?: SlotPalette.colorAt(index)
  }

  // EDITING
  private fun editSlot(spec: SlotSpec, index: Int, currentEntry: SlotEntry): SlotEntry? {
    val popup = SlotEditDialog(
      owner = dialogPane.scene.window,
      spec = spec,
      entry = currentEntry,
      columns = buildSlotOptions(spec),
      defaultColor = SlotPalette.colorAt(index),
      title = strings.text("${spec.name}.text")
    )
    // Presumably null when the edit is cancelled; the editor decides how to treat it.
    return popup.showAndGet()
  }

  // NAVIGATION
  private fun slotsReading(name: String): List<String> {
    // Badges list the kinds that use the name and have an editor for the current chart type.
    return slotsByKind.filter { (_, entries) ->
      entries.any { it.name == name }
    }.keys
      .filter { editors.containsKey(it) }
      .map { strings.text("badge.${it.label}.text") }
  }

  // ACCESSORS
  // Names at the indices the loaded data reports as selected.
  private fun LoadedData?.selectedNames(): Set<String> {
    if (this == null) {
      return emptySet()
    }
    // Example: names [a, b, c] with indices 0 and 2 selected give {a, c}. Duplicate names collapse
    // in the set.
    return names.indices
      .filter { index -> isSelectedAt(index) }
      .map { index -> names[index] }
      .toSet()
  }

  // CHECKS
  // A source slot is stale only when it refers to a former data column that no longer exists.
  private fun isStaleSlot(slot: SlotEntry): Boolean {
    val name = slot.name
    // Entries with no name and template references are kept; only a plain name absent from the
    // loaded names is stale. With slots empty, every plain name counts as stale.
    return name != null && !SlotNames.isTemplate(name) && name !in slots
  }

  private fun saveChart(type: ChartType, source: DataSource?) {
    val chartTitle = titleField.text
    // Stacking is saved only for BAR, matching the checkbox, which is disabled for other types but
    // may still hold its checked state.
    val isStacked = type == ChartType.BAR && stackedCheck.isSelected
    val slots = mutableListOf<SlotEntry>()
    // Only kinds in the spec list of the saved type are written; entries kept for other kinds are
    // left out.
    for (spec in ChartCatalog.specsFor(type).specs) {
      val entries = slotsByKind[spec.type] ?: emptyList()
      for (entry in entries) {
        slots.add(entry.copyWith(spec.remainingFor(entry)))
      }
    }
    ChartSaver.save(chart, chartTitle, type, isStacked, source, slots)
    // A chart whose source was removed is refreshed after saving.
    if (source == null && initialSource != null) {
      ChartRefresher.refresh(chart)
    }
  }
}
