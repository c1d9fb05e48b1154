/*
 * Checks the U formatting helpers against fixed inputs: durations, byte counts, free space turned
 * into recording time at a bitrate, a packed error code, decibel gain as a multiplier and the file
 * name taken from a path.
 */
package yuku.perekammp3;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UTest {
	@Test public void formatDuration() {
		assertEquals("00:09", U.formatDuration(9));
		assertEquals("00:59", U.formatDuration(59));
		// 545 s is 9 min 5 s, so both fields are padded to two digits: 09:05.
		assertEquals("09:05", U.formatDuration(545));
		assertEquals("59:59", U.formatDuration(3599));
		// 3661 s is 1 h 1 min 1 s; from one hour up an hours field is added, unpadded.
		assertEquals("1:01:01", U.formatDuration(3661));
	}

	@Test public void formatSizes() {
		assertEquals("999 KB", U.formatOutputSize(999 * 1024 + 1023));
		// 999 KB plus 1023 bytes still shows 999 KB, yet 1000 KB shows 1.0 MB, so the switch to MB
		// comes at 1000 KB, not 1024.
		assertEquals("1.0 MB", U.formatOutputSize(1024 * 1000));
		assertEquals("1.5 MB", U.formatOutputSize(1024 * 1024 * 3 / 2));
		assertEquals("999 MB", U.formatFreeSpaceBytesRemaining(999L << 20));
		assertEquals("1.0 GB", U.formatFreeSpaceBytesRemaining(1000L << 20));
		assertEquals("1.5 GB", U.formatFreeSpaceBytesRemaining(1536L << 20));
	}

	@Test public void formatFreeSpaceDurationRemaining() {
		// 64 kbps: 8 KB a second
		assertEquals("less than a minute", U.formatFreeSpaceDurationRemaining(59 * 8 << 10, 64));
		assertEquals("5 min", U.formatFreeSpaceDurationRemaining(300 * 8 << 10, 64));
		// 150 min at 8 KB/s is 9000 s of data, shown as hours and minutes.
		assertEquals("2h 30m", U.formatFreeSpaceDurationRemaining(150 * 60 * 8L << 10, 64));
		assertEquals("12 hours", U.formatFreeSpaceDurationRemaining(12 * 3600 * 8L << 10, 64));
	}

	@Test public void errorCodeAndGainAndFilename() {
		// The -1 fills the low 32 bits as 0xFFFFFFFF without spreading its sign over the 1 in the
		// high half.
		assertEquals(0x00000001FFFFFFFFL, U.errorCode(1, -1));
		// +20 dB gives ×10, the amplitude rule 10^(dB/20).
		assertEquals(10f, U.dbToMult(20), 1e-4);
		assertEquals("a.mp3", U.formatFilename("/x/y/a.mp3"));
		assertEquals("a.mp3", U.formatFilename("a.mp3"));
		assertEquals("", U.formatFilename(null));
	}
}
