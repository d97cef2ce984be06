/*
 * Keeps one save directory shared by all talk params, separate from PlayerParam's own; TalkerParam
 * reads it when it serialises.
 */
package com.lorreno.common.talk;

/**
 * What all talk parameters share: the folder the talk stream is saved into.
 */
public class TalkParam {

    /**
     * Null leaves the talk stream unsaved.
     */
    protected static String streamSaveDirectory;

    public static void setStreamSaveDirectory(String directory) {
        streamSaveDirectory = directory;
    }
}
