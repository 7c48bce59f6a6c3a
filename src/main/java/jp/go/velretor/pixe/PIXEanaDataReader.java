/*
 * Reads one or more binary list-mode files, each a 6-byte header, 6-byte event records, a
 * two-record terminator and a footer. The constructor scans each file once, counting events and
 * reading the footer's times, image size and dose into per-file lists. getSpectrum and getMap
 * reopen every accepted file and re-read exactly the counted events, binning them by position and
 * pulse height. The aggregate getters then combine the per-file lists. Getters that index a list
 * or divide by its size need at least one file to have been read.
 */
package jp.go.velretor.pixe;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PushbackInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

public class PIXEanaDataReader {
	/**
	 * Parallel per-file lists: totalCounts and filenames are appended together, while the other
	 * lists are appended only as each footer field is read, so a file that fails partway through
	 * its footer stays in filenames without later entries.
	 */
	private ArrayList<String> filenames    = new ArrayList<String>();
	private ArrayList<Integer> totalCounts = new ArrayList<Integer>();
	private ArrayList<Calendar> startTimes = new ArrayList<Calendar>();
	private ArrayList<Calendar> stopTimes = new ArrayList<Calendar>();
	private ArrayList<Integer> widths  = new ArrayList<Integer>();
	private ArrayList<Integer> heights = new ArrayList<Integer>();
	private ArrayList<Double> doses    = new ArrayList<Double>();
	/**
	 * Compared value by value with the first record after each byte is masked to 0..255.
	 */
	private int[] header  = {0x00, 0x00, 0x00, 0x00, 0xff, 0xff};
	private int[] footer1 = {0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
	private int[] footer2 = {0x00, 0x00, 0x00, 0x00, 0x01, 0x00};
	/**
	 * Set once any event in any file has bit 0x10 of its second byte set, and never reset.
	 */
	private boolean kicked = false;

	public static void main(String[] args) {
		PIXEanaDataReader dataReader = new PIXEanaDataReader(args);
		System.out.println("Total Counts: " + dataReader.getTotalCounts());
		System.out.println("Start Time: " + dataReader.getStartTime().getTime());
		System.out.println("Stop Time: " + dataReader.getStopTime().getTime());
		System.out.println("Measuring Time:" + dataReader.getMeasuringTime()/1000.0);
		System.out.println("Width: " + dataReader.getWidth());
		System.out.println("Height: " + dataReader.getHeight());
		System.out.println("Dose: " + dataReader.getDose());
		if (dataReader.getKicked()) {
			System.out.println("Kick: On");
		} else {
			System.out.println("Kick: Off");
		}
		System.out.println("Spectrum: ");
		int[] s = dataReader.getSpectrum();
		for (int i=0; i<s.length; i++) {
			System.out.println(i + "\t" + s[i]);
		}
		System.out.println("Map: ");
		// Counts only events whose pulse height lies in 956..1025 inclusive.
		int[][] m = dataReader.getMap(956, 1025);
		for (int i=0; i<m.length; i++) {
			// Each row is printed tab-separated, and its last column is followed by a newline
			// instead of a tab.
			for (int j=0; j<m[i].length-1; j++) {
				System.out.print(m[i][j] + "\t");
			}
			System.out.print(m[i][m[i].length-1] + "\n");
		}
	}

	public PIXEanaDataReader (String filename) {
		String[] filenames = new String[1];
		filenames[0] = filename;
		readDataFromFile(filenames);
	}

	public PIXEanaDataReader (String[] filenames) {
		readDataFromFile(filenames);
	}

	private void readDataFromFile(String[] filenames)
	{
		byte[] byteEvent;
		int[]  evnt;
		byte[] byteTime;
		int[]  time;
		byte[] byteXY;
		int[]  xy;
		byte[] byteDose;
		int[]  dose;

		byteEvent = new byte[6];
		evnt = new int[byteEvent.length];
		byteTime = new byte[6];
		time = new int[byteTime.length];
		byteXY = new byte[4];
		xy = new int[byteXY.length];
		byteDose = new byte[2];
		dose = new int[byteDose.length];

		for (int i=0; i<filenames.length; i++)
		{
			Calendar startTime = Calendar.getInstance();
			Calendar stopTime = Calendar.getInstance();
			// The pushback buffer is one record long, so one full 6-byte record can be unread when
			// footer1 is not followed by footer2.
			try (PushbackInputStream fis = new PushbackInputStream(
					new FileInputStream(filenames[i]), byteEvent.length)) {
				fis.read(byteEvent);
				for (int h=0; h<header.length; h++) {
					evnt[h] = byteEvent[h] & 0xff; //conversion byte->int
				}
				if (!Arrays.equals(evnt, header)) {
					throw new IOException("Wrong file header.");
				}
				int totalCount = 0;
				while (true) {
					// A short read means the file was truncated mid-record; the exception drops
					// the file before anything is added for it.
					if (fis.read(byteEvent) != byteEvent.length) {
						throw new IOException("Wrong event format.");
					}
					for (int j=0; j<byteEvent.length; j++) {
						evnt[j] = byteEvent[j] & 0xff; //conversion byte->int
					}
					// Checked before the terminator test, so a flagged event is noted even if it
					// is all zeros except that bit.
					if ((evnt[1]&0x10) == 0x10) {
						this.kicked = true;
					}
					// The event list ends only when footer1 is immediately followed by footer2.
					// Otherwise footer1 was an all-zero event, and the record after it is read
					// again as the next event.
					if (Arrays.equals(evnt, footer1)) {
						if (fis.read(byteEvent) != byteEvent.length) {
							throw new IOException("Wrong event format.");
						}
						for (int j=0; j<byteEvent.length; j++) {
							evnt[j] = byteEvent[j] & 0xff; //conversion byte->int
						}
						if (Arrays.equals(evnt, footer2)) {
							break;
						}
						fis.unread(byteEvent);
					}
					// Counts every record except the terminator pair, including an all-zero record
					// that was not followed by footer2.
					totalCount++;
				}
				this.totalCounts.add(Integer.valueOf(totalCount));
				// Only files whose event list was read whole are kept, so that the later passes
				// find each file's count at the same index.
				this.filenames.add(filenames[i]);
				// The footer holds the start hhmm word, the stop hhmm word and a seconds word,
				// each little-endian, then 4 size bytes, 8 skipped bytes and a 2-byte dose word.
				if (fis.read(byteTime) != byteTime.length) {
					throw new IOException("Wrong time format.");
				}
				for (int k=0; k<byteTime.length; k++) {
					time[k] = byteTime[k] & 0xff; //conversion byte->int
				}
				// Date comes from the file's modification time; hhmm and seconds are stored in the footer
				File file = new File(filenames[i]);
				startTime.setTimeInMillis(file.lastModified());
				// Start and stop are stored as hhmm words. Bytes 0x06,0x04 give 1030, which is
				// 10:30.
				startTime.set(Calendar.HOUR_OF_DAY, (time[0]+time[1]*256)/100);
				startTime.set(Calendar.MINUTE, (time[0]+time[1]*256)%100);
				// The seconds word packs start seconds as hundreds and stop seconds as the last
				// two digits: a word of 1530 gives a start at 15 s and a stop at 30 s.
				startTime.set(Calendar.SECOND, (time[4]+time[5]*256)/100);
				this.startTimes.add(startTime);
				stopTime.setTimeInMillis(file.lastModified());
				stopTime.set(Calendar.HOUR_OF_DAY, (time[2]+time[3]*256)/100);
				stopTime.set(Calendar.MINUTE, (time[2]+time[3]*256)%100);
				stopTime.set(Calendar.SECOND, (time[4]+time[5]*256)%100);
				this.stopTimes.add(stopTime);
				if (fis.read(byteXY) != byteXY.length) {
					throw new IOException("Wrong size format.");
				}
				for (int k=0; k<byteXY.length; k++) {
					xy[k] = byteXY[k] & 0xff; //conversion byte->int
				}
				// Width and height are little-endian 16-bit words: bytes 0x80,0x00 give 128.
				this.widths.add(Integer.valueOf(xy[0] + xy[1]*256));
				this.heights.add(Integer.valueOf(xy[2] + xy[3]*256));
				fis.skip(8);
				if (fis.read(byteDose) != byteDose.length) {
					throw new IOException("Wrong size format.");
				}
				for (int k=0; k<byteDose.length; k++) {
					dose[k] = byteDose[k] & 0xff; //conversion byte->int
				}
				// The dose word is stored in tenths: bytes 0x2c,0x01 give 300, which is 30.0.
				this.doses.add(Double.valueOf((double)(dose[0] + dose[1]*256)/10));
			} catch (IOException e) {
				System.err.println(e);
			}
		}
	}

	public int[] getSpectrum() {
		return getSpectrum(false);
	}

	public int[] getSpectrum(boolean kicked) {
		// A 128x128 grid of ones weights every event equally, so the result is the plain count per
		// channel.
		int n = 128;
		int[][] weight = new int[n][n];
		for (int j=0; j<weight.length; j++) {
			for (int i=0; i<weight[j].length; i++) {
				weight[j][i] = 1;
			}
		}
		return getSpectrum(weight, kicked);
	}

	public int[] getSpectrum(int[][] weight) {
		return getSpectrum(weight, false);
	}

	public int[] getSpectrum(int[][] weight, boolean kicked) {
		int[] spectrum;
		byte[] byteEvent;
		int[]  evnt;
		int xMap;
		int yMap;
		int pha;

		spectrum = new int[4096];
		byteEvent = new byte[6];
		evnt = new int[byteEvent.length];
		for (int ch=0; ch<spectrum.length; ch++) {
			spectrum[ch] = 0;
		}
		for (int i=0; i<this.filenames.size(); i++) {
			try (FileInputStream fis = new FileInputStream(this.filenames.get(i))) {
				int totalCount = this.totalCounts.get(i).intValue();
				// The header was already checked by the constructor; reading exactly totalCount
				// records keeps the terminator and footer out of the spectrum.
				fis.skip(this.header.length);
				for (int j=0; j<totalCount; j++) {
					fis.read(byteEvent);
					for (int k=0; k<byteEvent.length; k++) {
						evnt[k] = byteEvent[k] & 0xff; //conversion byte->int
					}
					// The condition holds when the event's 0x10 flag equals the kicked argument,
					// so false selects only unflagged events and true selects only flagged ones.
					if(!(kicked^((evnt[1]&0x10)==0x10))) {
						// x takes the low 12 bits (byte 0 plus the low nibble of byte 1), scales
						// 0..4095 onto the grid and mirrors it: with 128 rows, x=0 gives 127 and
						// x=4095 gives 127-127=0. y scales the same way.
						xMap = weight.length-1 - (evnt[0] + (evnt[1]&0x0f)*256)*weight.length/4096;
						yMap = weight[xMap].length-1 - (evnt[2] + evnt[3]*256)*weight[xMap].length/4096;
						// The pulse height is a little-endian 16-bit word used directly as the
						// channel index into 4096 channels.
						pha = evnt[4] + evnt[5]*256;
						spectrum[pha] += weight[xMap][yMap];
					}
				}
			} catch (IOException e) {
				System.err.println(e);
			}
		}
		return spectrum;
	}

	public int[][] getMap(int loChannel, int hiChannel) {
		return getMap(loChannel, hiChannel, false);
	}

	public int[][] getMap(int loChannel, int hiChannel, boolean kicked) {
		int[][] map;
		byte[] byteEvent;
		int[]  evnt;
		int xMap;
		int yMap;
		int pha;

		map = new int[128][128];
		byteEvent = new byte[6];
		evnt = new int[byteEvent.length];
		for (int i=0; i<map.length; i++) {
			for (int j=0; j<map[i].length; j++) {
				map[i][j] = 0;
			}
		}
		for (int i=0; i<this.filenames.size(); i++) {
			try (FileInputStream fis = new FileInputStream(this.filenames.get(i))) {
				int totalCount = this.totalCounts.get(i).intValue();
				fis.skip(this.header.length);
				for (int j=0; j<totalCount; j++) {
					fis.read(byteEvent);
					for (int k=0; k<byteEvent.length; k++) {
						evnt[k] = byteEvent[k] & 0xff; //conversion byte->int
					}
					if(!(kicked^((evnt[1]&0x10)==0x10))) {
						xMap = map.length-1 - (evnt[0] + (evnt[1]&0x0f)*256)*map.length/4096;
						yMap = map[xMap].length-1 - (evnt[2] + evnt[3]*256)*map[xMap].length/4096;
						pha = evnt[4] + evnt[5]*256;
						// Both channel limits are inclusive.
						if ((loChannel<=pha)&&(pha<=hiChannel)) {
							map[xMap][yMap]++;
						}
					}
				}
			} catch (IOException e) {
				System.err.println(e);
			}
		}
		return map;
	}

	public int getTotalCounts() {
		int s = 0;
		for (Integer i : this.totalCounts) {
			s += i.intValue();
		}
		return s;
	}
	public Calendar getStartTime() {
		// Returns the earliest start across all files.
		Calendar st = this.startTimes.get(0);
		for (Calendar c : this.startTimes) {
			if (c.before(st)) {
				st = c;
			}
		}
		return st;
	}
	public Calendar getStopTime() {
		// Returns the latest stop across all files.
		Calendar st = this.stopTimes.get(this.stopTimes.size()-1);
		for (Calendar c : this.stopTimes) {
			if (c.after(st)) {
				st = c;
			}
		}
		return st;
	}
	public double getMeasuringTime() {
		// The result is in milliseconds; both ends carry their own file's modification date.
		return getStopTime().getTimeInMillis()-getStartTime().getTimeInMillis();
	}
	public int getWidth() {
		int s = 0;
		for (Integer i : this.widths) {
			s += i.intValue();
		}
		// Integer mean truncates: widths 100 and 101 give 100.
		return s/this.widths.size();
	}
	public int getHeight() {
		int s = 0;
		for (Integer i : this.heights) {
			s += i.intValue();
		}
		return s/this.heights.size();
	}
	public double getDose() {
		double s = 0.0;
		for (Double d : this.doses) {
			s += d.doubleValue();
		}
		// Doses are summed over files, not averaged.
		return s;
	}
	public String getTitle() {
		String rv = this.filenames.get(0);
		if (this.filenames.size() > 1) {
			// With more than one file, "+…" is appended to the first name.
			rv += "+\u2026";
		}
		return rv;
	}
	public boolean getKicked() {
		return this.kicked;
	}
}
