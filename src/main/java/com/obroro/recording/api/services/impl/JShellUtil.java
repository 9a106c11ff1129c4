/*
 * Runs a shell command through sh -c, optionally in a given working directory, and returns either
 * its standard output or its exit value. Both methods read stdout on a new thread and stderr on
 * the caller's thread, then wait for the process. They throw an IOException built from the stderr
 * lines unless one stderr line contains one of the listed phrases.
 */
package com.obroro.recording.api.services.impl;

import com.obroro.recording.api.entities.JCommand;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JShellUtil {
	final private static Logger LOGGER = LoggerFactory.getLogger(JShellUtil.class);

	/**
	 * Returns all stdout lines joined with no separator, so output "a\nb" comes back as "ab". The
	 * exit status is not examined; only stderr decides failure, so a command that fails silently
	 * still returns normally.
	 */
	public static String executeCommand(JCommand command) throws IOException, InterruptedException {
		LOGGER.debug("Running command " + command.getCommand());
		ProcessBuilder builder = new ProcessBuilder("sh", "-c", command.getCommand());
		String line;

		if(command.getDirectory() != null) {
			builder.directory(command.getDirectory().toFile());
		}

		Process process = builder.start();

		// stdout is read on its own thread while stderr is read below, so a command that fills
		// the stderr pipe before it closes stdout does not block.
		CompletableFuture<List<String>> output = CompletableFuture.supplyAsync(() -> new BufferedReader(
				new InputStreamReader(process.getInputStream())).lines().peek(LOGGER::trace).collect(Collectors.toList()),
				task -> new Thread(task).start());

		List<String> error = new ArrayList<String>();
		try (BufferedReader errReader =
				new BufferedReader(
						new InputStreamReader(process.getErrorStream()))) {
			while ((line = errReader.readLine()) != null) {
				LOGGER.trace(line);
				String compare = line.toLowerCase();
				// The comparison is case-insensitive. A line containing any listed phrase clears
				// every error line collected so far and stops reading stderr, so stderr "E: x"
				// followed by "Warning: y" ends with no exception.
				if(compare.contains("waiting for it to exit...") 
						|| compare.contains("nada a ser feito.") 
						|| compare.contains("ignorando.") 
						|| compare.contains("aviso")
						|| compare.contains("warning")) {
					error.clear();
					break;
				}else {
					error.add(line);
				}
			}
		}
		// join waits for the stdout thread before waitFor, so the whole output is collected in
		// order before the process is reaped.
		List<String> message = output.join();
		process.waitFor();
		process.destroy();

		if(!error.isEmpty()) {
			// The message is the list's toString, e.g. "[line one, line two]".
			throw new IOException(error.toString());
		}

		return message.stream().collect(Collectors.joining());
	}
	
	/**
	 * Same flow as executeCommand but returns the process exit code. A non-zero code is returned,
	 * not thrown. Stderr lines without a listed phrase still raise an IOException, and the exit
	 * code is then not returned.
	 */
	public static Integer executeCommandExitValue(JCommand command) throws IOException, InterruptedException {
		LOGGER.debug("Running command " + command.getCommand());
		ProcessBuilder builder = new ProcessBuilder("sh", "-c", command.getCommand());
		String line;

		if(command.getDirectory() != null) {
			builder.directory(command.getDirectory().toFile());
		}

		Process process = builder.start();

		// stdout is read on its own thread while stderr is read below, so a command that fills
		// the stderr pipe before it closes stdout does not block.
		CompletableFuture<List<String>> output = CompletableFuture.supplyAsync(() -> new BufferedReader(
				new InputStreamReader(process.getInputStream())).lines().peek(LOGGER::trace).collect(Collectors.toList()),
				task -> new Thread(task).start());

		List<String> error = new ArrayList<String>();
		try (BufferedReader errReader =
				new BufferedReader(
						new InputStreamReader(process.getErrorStream()))) {
			while ((line = errReader.readLine()) != null) {
				LOGGER.trace(line);
				String compare = line.toLowerCase();
				if(compare.contains("waiting for it to exit...") 
						|| compare.contains("nada a ser feito.") 
						|| compare.contains("ignorando.") 
						|| compare.contains("aviso")
						|| compare.contains("warning")) {
					error.clear();
					break;
				}else {
					error.add(line);
				}
			}
		}
		List<String> message = output.join();
		process.waitFor();
		// exitValue is read only after waitFor, when the process has ended.
		int exitvalue = process.exitValue();
		process.destroy();

		if(!error.isEmpty()) {
			throw new IOException(error.toString());
		}

		return exitvalue;
	}
	

}
