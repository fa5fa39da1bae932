package com.wisecoders.dbschema.schema;

import java.io.File;

import com.wisecoders.dbschema.diagram.model.AbstractUnit;
import unnamed.LanguageKind;

/**
 * A script of the model: its text, its language and the file it is kept in, if any.
 */
public abstract class Sql extends AbstractUnit {

    private String text;
    /**
     * A new script is SQL until setLanguage changes it.
     */
    private LanguageKind language = LanguageKind.SQL;
    /**
     * This stays null while the script lives only in the model; hasFile tests for that.
     */
    private File file;

    protected Sql(String name) {
        super(name);
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public LanguageKind getLanguage() {
        return language;
    }

    public void setLanguage(LanguageKind language) {
        this.language = language;
    }

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public boolean hasFile() {
        return file != null;
    }
}
