package com.obvozo.prorestransfer;

/**
 * Kinds of file operation a merge performs. Each carries a fixed numeric code from 0 to 3.
 */
enum MergeActionType
{
    MKDIR(0),       // make destination sub-path folders
    CREATE(1),      // create the destination files
    MOVE(2),        // move a source file to a destination file
    COPY(3);        // copy a source file to a destination file

    MergeActionType(int type)
    {
        this.type = type;
    }

    private int type;
}
