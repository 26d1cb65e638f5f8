/*
 * Runs a command, typically ping, in a ShellStream and turns each output line into callbacks:
 * reply lines become PingSequence objects and the summary line becomes a PingResult. Each line is
 * tried against the reply pattern first, and against the summary pattern only when that fails. The
 * shell is closed in finally whatever happens.
 */
package com.rentalio.androidHelper.network;

import com.rentalio.androidHelper.shell.ShellStream;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PingIP {

	/**
	 * Without MULTILINE, ^ matches only at the start of the input, so a line must begin with the
	 * byte count. For example, "64 bytes from host: icmp_seq=3 ttl=117 time=12.4 ms" yields 64, 3,
	 * 117 and "12.4 ".
	 */
	static final String SEQUENCE_REGEX = ".*?^(\\d+)\\sbytes.*?seq=(\\d+).*?ttl=(\\d+).*?time=(.*?)ms";

	static final String RESULT_REGEX = ".*?(\\d+)\\spackets\\stransmitted.*?(\\d+)\\sreceived.*?(\\d+)%\\spacket\\sloss";

	/**
	 * The value onSequence returns becomes the line handler's return, so false from it reports
	 * false back to the shell stream; onResult's outcome is not consulted.
	 */
	public interface PingResultHandler {
		boolean onSequence(PingSequence obj);

		void onResult(PingResult result);
	}


	public static void runSystemCommand(final String command, final PingResultHandler handler) {
		final Pattern squancePattern = Pattern
		        .compile(SEQUENCE_REGEX,
		                Pattern.DOTALL);
		final Pattern resultPattern = Pattern
		        .compile(RESULT_REGEX,
		                Pattern.DOTALL);
		ShellStream shell = new ShellStream();
		try {
			shell.open(true);
			shell.write(command,
			        new ShellStream.ShellHandler() {
				        @Override
				        public boolean onLineHandler(String line) {
					        Matcher m;
					        m = squancePattern.matcher(line);

					        if (m.find() && m.groupCount() == 4) {
						        PingSequence sequence = new PingSequence();
						        sequence.byteSize = Integer.parseInt(m.group(1));
						        sequence.sequence = Integer.parseInt(m.group(2));
						        sequence.ttl = Integer.parseInt(m.group(3));
						        // The captured time may carry a trailing space, which
						        // Double.parseDouble ignores.
						        sequence.time = Double.parseDouble(m.group(4));
						        if (!handler.onSequence(sequence))
							        return false;
					        } else {
						        m = resultPattern.matcher(line);
						        // For "4 packets transmitted, 4 received, 0% packet loss" this
						        // gives transmit 4, receive 4 and loss 0.
						        if (m.find() && m.groupCount() == 3) {
							        PingResult result = new PingResult();
							        result.transmit = Integer.parseInt(m.group(1));
							        result.receive = Integer.parseInt(m.group(2));
							        result.loss = Integer.parseInt(m.group(3));
							        handler.onResult(result);
						        }
					        }
					        return true;
				        }
			        });
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				shell.close();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	public static void main(String[] args) {
	}
}
