/*
 * Pairs an action type with one path, both set at construction and only read afterward.
 */
package com.obvozo.prorestransfer;

class MergeAction
{
    MergeAction(MergeActionType type, String path)
    {
        this.type = type;
        this.path = path;
    }

    String getPath() { return this.path; }

    MergeActionType getType() { return this.type; }

    private MergeActionType type;
    private String path;
}
