package org.jp.illg.nora.updater.core.linux;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;

import lombok.NonNull;

import org.jp.illg.nora.updater.model.NoraApplicationType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Cron {

	private static final Logger log = LoggerFactory.getLogger(Cron.class);

	private Cron() {
		/*NOP*/
	}

	/**
	 * Writes one entry to a file named after the application type in crondDirectory, replacing
	 * the entry that an earlier call wrote. The type names hold only letters, so cron does not
	 * skip the file for its name.
	 */
	public static final boolean addCronEntry(
		@NonNull final NoraApplicationType applicationType,
		@NonNull final String minute,
		@NonNull final String hour,
		@NonNull final String dayOfMonth,
		@NonNull final String month,
		@NonNull final String dayOfWeek,
		@NonNull final String user,
		@NonNull final String command,
		@NonNull final File crondDirectory
	) {
		// One file per application type, so entries for different applications do not overwrite
		// each other.
		final File cronFile = new File(crondDirectory, applicationType.toString());

		if(log.isInfoEnabled()) {log.info("Setup cron entry..." + cronFile.getAbsolutePath());}

		// FileOutputStream truncates the file, so it always holds exactly one line.
		try(final BufferedWriter writer = new BufferedWriter(
				new OutputStreamWriter(new FileOutputStream(cronFile), StandardCharsets.UTF_8))) {

			// System crontab format, which has a user field before the command. The command is
			// written as given, so quoting is up to the caller. The line ends in a newline, which
			// cron requires of the last line.
			writer.append(
				minute + " " + hour + " " + dayOfMonth + " " + month + " " + dayOfWeek + " " +
				user + " " + command + "\n");
			writer.flush();

		}catch(IOException ex) {
			if(log.isErrorEnabled()) {log.error("Could not write " + cronFile.getAbsolutePath(), ex);}
			return false;
		}

		return true;
	}

}
