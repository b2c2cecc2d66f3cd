package com.tornelia.icedroidplus.core.utility.json;

import java.io.Writer;

/**
 ** The base of the JSON writers: it holds the Writer the text goes to and the current mode.
 ** The mode starts as 'i' (initial, nothing written yet); 'd' marks a finished document.
 */
public class JSONWriter {
    /**
     ** The current mode: 'i' while nothing is written, 'd' once the document is done.
     */
    protected char mode;

    /**
     ** The writer that receives the output.
     */
    protected Writer writer;

    /**
     ** Make a fresh JSONWriter that writes to the given Writer.
     ** @param w The Writer to write to.
     */
    public JSONWriter(Writer w)
    {
        // Subclasses write to writer and read mode to learn whether output has started or the
        // document is finished.
        this.mode = 'i';
        this.writer = w;
    }
}
