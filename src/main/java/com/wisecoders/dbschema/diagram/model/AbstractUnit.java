/*
 * Holds the name, parent, comment and deletion mark of a model unit. The comment setter also
 * parses hash tags out of the comment into an ordered key-value map.
 */
package com.wisecoders.dbschema.diagram.model;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import unnamed.DashboardIcon;
import unnamed.IconProvider;

/**
 * A named unit of the model with a comment. Words of the comment written as {@code #key} or
 * {@code #key=value} are its tags.
 */
public abstract class AbstractUnit implements TreeUnit {

    /**
     * A key is made of letters, digits, "_", "." or "-", and an optional "=value" runs to the next
     * whitespace. "#owner=sales #legacy" gives owner=sales and legacy with an empty value.
     */
    private static final Pattern TAG = Pattern.compile("#([\\p{L}\\p{N}_.-]+)(?:=(\\S*))?");

    private String name;
    private final TreeUnit parent;
    private String comment;
    private final Map<String, String> commentTags = new LinkedHashMap<>();
    private boolean markedForDeletion;

    protected AbstractUnit(String name) {
        this(name, null);
    }

    protected AbstractUnit(String name, TreeUnit parent) {
        this.name = name;
        this.parent = parent;
    }

    public String getName() {
        return name;
    }

    protected void setName(String name) {
        this.name = name;
    }

    @Override
    public TreeUnit getParent() {
        return parent;
    }

    public String getComment() {
        return comment;
    }

    /** Sets the comment and reads its tags anew. */
    public void setComment(String comment) {
        this.comment = comment;
        // Clears the map first, so tags of the previous comment never linger. A null comment
        // leaves no tags.
        commentTags.clear();
        if (comment == null) return;
        Matcher matcher = TAG.matcher(comment);
        while (matcher.find()) {
            // A repeated key keeps its first place in the map but takes the last value found.
            commentTags.put(matcher.group(1), matcher.group(2) == null ? "" : matcher.group(2));
        }
    }

    public Map<String, String> getCommentTags() {
        // Returns the map itself, which the next setComment replaces in place.
        return commentTags;
    }

    @Override
    public boolean isMarkedForDeletion() {
        return markedForDeletion;
    }

    public void markForDeletion() {
        markedForDeletion = true;
    }

    @Override
    public String getSymbolicName() {
        // Names the kind by runtime class, so a Column unit reports "Column".
        return getClass().getSimpleName();
    }

    @Override
    public DashboardIcon getIcon() {
        return IconProvider.INSTANCE.icon();
    }

    @Override
    public String toString() {
        return name;
    }
}
