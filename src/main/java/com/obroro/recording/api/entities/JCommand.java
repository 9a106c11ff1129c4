/*
 * Pairs immutable command text with an optional working directory; the one-argument constructor
 * leaves the directory null.
 */
package com.obroro.recording.api.entities;

import java.nio.file.Path;

public class JCommand {

    private final String command;

    /**
     * Not final and has no setter, so it stays null when only the command is given.
     */
    private Path directory;

    public JCommand(String command){
        this.command = command;
    }

    public JCommand(String command, Path directory){
        this.command = command;
        this.directory = directory;
    }

    public String getCommand() {
        return command;
    }

    public Path getDirectory() {
        return directory;
    }
}
