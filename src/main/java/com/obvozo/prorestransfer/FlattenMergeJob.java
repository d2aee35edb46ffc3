/*
 * Flattens a folder tree of QuickTime .mov sequences into a destination folder. Each sequence is
 * rewritten as one or more movies split at the project's maximum file size, the folder's other
 * files are copied, and copied XML files become Final Cut 7 and Final Cut X XML. Create must run
 * first: it scans one folder, groups movie files by FilenameTemplate, lists the other files and
 * builds a child job per subfolder. Execute then calls MergeSplit per sequence, which fills
 * finalCutXmlDataList with per-track timing that the XML conversion and span jobs read. Every
 * folder and file made is logged in mergeActionList so a failure can delete them in reverse order.
 * A folder with no movie sequence copies nothing itself and only runs its child jobs.
 */
package com.obvozo.prorestransfer;

import com.obvozo.frameData.FileTypeMOV;
import com.obvozo.frameData.FrameInfo;
import com.obvozo.frameData.SoundInfo;
import com.obvozo.frameData.TimecodeInfo;
import com.obvozo.markerinoutconversionlib.finalcutxmlconverterrtn;
import com.obvozo.utility.Timecode;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

/**
 * One job per source folder; child jobs in jobList cover its subfolders and any span jobs found
 * after merging, so totals and progress are summed over the tree.
 */
public class FlattenMergeJob implements JobStrategy {

	private static final int ONE_MB_BUFFER = 1048576;

	/**
	 * Set false by Create when a clip XML marks the folder bad; from then on every output path is
	 * taken from the bad-clips root instead of the normal destination root.
	 */
	private boolean goodClip = true;
	/**
	 * Subfolder jobs from Create, plus FlattenSpanJob entries appended during Execute; all run
	 * after this folder's own work.
	 */
	private ArrayList<JobStrategy> jobList = new ArrayList<JobStrategy>();
	/**
	 * One template per movie sequence; duplicates of a template are collapsed in Create to the
	 * entry with the lowest start index.
	 */
	private ArrayList<FilenameTemplate> movieList = new ArrayList<FilenameTemplate>();
	/**
	 * Full paths of non-movie files, copied only when this folder also has movie sequences.
	 */
	private ArrayList<String> ancillaryFileList = new ArrayList<String>();
	/**
	 * Destination folder for this source folder; Create rebases it under the bad-clips root when a
	 * clip XML is marked bad.
	 */
	private String destinationPath;
	/**
	 * Byte total of this folder's sequences and other files, excluding child jobs, which getSize
	 * adds on top.
	 */
	private long jobSize;
	/**
	 * Changed only inside synchronized blocks so that the synchronized getBytesWritten sees
	 * consistent totals.
	 */
	private long bytesWritten;
	/**
	 * Rebuilt on each Execute; lists every folder, movie, copy and rename made, so the rollback
	 * can walk it backwards and delete files before the folders holding them.
	 */
	private ArrayList<MergeAction> mergeActionList;
	/**
	 * One entry per video track of each merged sequence, appended in merge order; Execute uses the
	 * slice added by one sequence for span jobs and the whole list for XML conversion.
	 */
	private ArrayList<FinalCutXmlData> finalCutXmlDataList = new ArrayList<FinalCutXmlData>();
	/**
	 * The file currently being read or copied, reported by getSourceFilename; cleared when this
	 * folder's movie work ends.
	 */
	private String sourceFilename;

	public FlattenMergeJob() {
		super();
	}

	@Override
	public void Create(String sourcePath, String destinationPath) {
		File sourceFile;
		String sourceFilename;
		File file;
		this.destinationPath = destinationPath;

		sourceFile = new File(sourcePath);

		try {
			File[] fileList = sourceFile.listFiles();
			// listFiles returns null when the path is not a readable directory, and the thrown
			// exception reaches the catch that empties this job.
			if (null == fileList) throw new IOException("unable to read " + sourceFile);
			for (File entry : fileList) {
				if (!entry.isHidden()) {
					if (entry.isFile() && !entry.getName().startsWith(".")) {
						sourceFilename = entry.toString();

						/*
						 * prepare filesystem extension to lower case
						 */
						String extension = "";
						// Only the text after the last dot is compared, lower-cased, so "CLIP.MOV"
						// and "clip.mov" are both treated as movies.
						int pos = sourceFilename.lastIndexOf('.');
						if (-1 < pos) {
							extension = sourceFilename.substring(pos);
							extension = extension.toLowerCase();
						}

						if (extension.equals(".mov")) {
							FilenameTemplate filenameTemplate;
							filenameTemplate = new FilenameTemplate(sourceFilename);

							/*
							 * remove duplicate template only keeping the lowest index
							 */
							Boolean found = false;
							String pattern = filenameTemplate.getTemplate();
							for (FilenameTemplate fnt : movieList) {
								// When two files yield the same template, the lower start index
								// wins: if the listed entry starts at 5 and this file at 2, the
								// listed entry and its size are dropped, found stays false, and
								// the new one is added below.
								if (pattern.equals(fnt.getTemplate())) {
									if (fnt.getStartIndex() > filenameTemplate.getStartIndex()) {
										jobSize -= fnt.getSequenceSize();
										movieList.remove(fnt);
									} else {
										// filenameTemplate already in movieList with lower starting index
										found = true;
									}
									// Leaving the loop right after remove avoids iterating a list
									// that has just been modified.
									break;
								}
							}

							if (!found) {
								jobSize += filenameTemplate.getSequenceSize();
								movieList.add(filenameTemplate);
							}
						} else {
							jobSize += entry.length();
							ancillaryFileList.add(sourceFilename);

							// XML files are still copied when separating bad clips is off; only
							// the bad-flag check is skipped.
							if (ProjectSettings.INSTANCE.getSeparateBadClips()) {
								if (extension.equals(".xml")) {
									try {
										file = new File(sourceFilename);
										DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
										// keep external entities and DTDs out of the parsed clip metadata
										factory.setFeature("http://xml.org/sax/features/external-general-entities",
												false);
										factory.setFeature("http://xml.org/sax/features/external-parameter-entities",
												false);
										factory.setFeature(
												"http://apache.org/xml/features/nonvalidating/load-external-dtd",
												false);
										factory.setExpandEntityReferences(false);
										DocumentBuilder builder;
										builder = factory.newDocumentBuilder();
										Document document;
										document = builder.parse(file);

										// Only the text of the first "bad" element is read, and
										// only "yes" in any letter case marks the clip bad.
										if (0 != document.getElementsByTagName("bad").getLength()) {
											String textElementBad = document.getElementsByTagName("bad").item(0)
													.getTextContent();
											if (textElementBad.equalsIgnoreCase("yes")) {
												// The part of the destination below the normal root
												// is kept under the bad-clips root: with root "/out"
												// and destination "/out/day1/cam", subfolders is
												// "/day1/cam" and the destination becomes "<bad
												// root>/day1/cam".
												String subfolders = "";
												int baseLength = ProjectSettings.INSTANCE.getDestinationParentFolder()
														.length();
												if (this.destinationPath.length() > baseLength) {
													subfolders = this.destinationPath.substring(baseLength);
												}
												file = new File(ProjectSettings.INSTANCE
														.getDestinationParentFolderBadClips());
												if (0 < subfolders.length()) {
													file = new File(file.getPath(), subfolders);
												}
												this.destinationPath = file.getPath();

												goodClip = false;
											}
										}
									} catch (Exception e) {
										// Any parse failure only warns, and the folder stays a
										// good clip.
										Logger.INSTANCE.addWarning("exception parsing XML file " + sourceFilename);
									}
								}
							}
						}
					}
					// Folders starting with "$" or "." are skipped, and each other folder gets its
					// own child job whose Create runs now, recursively, before this loop goes on.
					if (entry.isDirectory() && !entry.getName().startsWith("$") && !entry.getName().startsWith(".")) {
						file = new File(destinationPath);
						// Skips descending into the destination folder itself when it lies inside
						// the source folder, so earlier output is not merged again.
						if (!file.equals(entry)) {
							file = new File(destinationPath, entry.getName());
							JobStrategy job = new FlattenMergeJob();
							job.Create(entry.toString(), file.getPath());
							jobList.add(job);
						}
					}
				}
			}

			// The summary is logged only when movie sequences were found; a folder with only
			// support files logs nothing here.
			if (!movieList.isEmpty()) {
				String text;
				text = "found " + movieList.size() + " movie sequence";
				if (1 != movieList.size()) {
					text += "s";
				}
				if (!ancillaryFileList.isEmpty()) {
					text += " and " + ancillaryFileList.size() + " support file";
					if (1 != ancillaryFileList.size()) {
						text += "s";
					}
				}
				text += " in " + sourceFile.toString();
				Logger.INSTANCE.add(text);
			}
		} catch (IOException e) {
			// Clearing every list leaves a job that does nothing on Execute and reports zero size.
			jobList.clear();
			movieList.clear();
			ancillaryFileList.clear();
			this.destinationPath = null;
			jobSize = 0;
			Logger.INSTANCE.add("skipping source folder due to error " + sourceFile);
		}
	}

	@Override
	public void Execute() {
		File destinationFile;
		bytesWritten = 0;
		mergeActionList = new ArrayList<MergeAction>();

		Boolean hasMovies = false;
		Boolean error = false;
		if (!movieList.isEmpty()) {
			hasMovies = true;

			for (FilenameTemplate filenameTemplate : movieList) {
				// Marks where this sequence's track entries start, so the span check below only
				// uses entries that MergeSplit adds for this sequence.
				int firstEntry = finalCutXmlDataList.size();
				/*
				 * make sure the bad clips folder exists
				 */
				if (!goodClip) {
					try {
						destinationFile = new File(ProjectSettings.INSTANCE.getDestinationParentFolderBadClips());

						if (createFolders(destinationFile)) {
							mergeActionList.add(new MergeAction(MergeActionType.MKDIR, destinationFile.getPath()));
						}
					} catch (IOException e) {
						Logger.INSTANCE.addError("failed to create bad clips folder");
					}
				}

				try {
					// A cancel ends all merging; any other failure also stops the loop and sets
					// error, which skips the support-file copy and triggers the rollback.
					MergeSplit(filenameTemplate);
				} catch (InterruptedException | java.nio.channels.ClosedChannelException e) {
					// a cancel that lands in a file read closes the channel
					Logger.INSTANCE.add("operation aborted by user");
					error = true;
					break;
				} catch (IOException e) {
					String text;
					// The template is formatted with its start index to name the sequence's first
					// file, and its parent folder is named in the message.
					text = String.format(filenameTemplate.getTemplate(), filenameTemplate.getStartIndex());
					File file;
					file = new File(text);
					Logger.INSTANCE.addError("failed to merge " + file.getParent() + " " + e);
					error = true;
					break;
				} catch (Exception e) {
					String text;
					text = String.format(filenameTemplate.getTemplate(), filenameTemplate.getStartIndex());
					File file;
					file = new File(text);
					Logger.INSTANCE.addError("in " + file.getParent() + " " + e.getMessage());
					error = true;
					break;
				} catch (Error e) {
					Logger.INSTANCE.addError("Caught error exception: " + e.getMessage());
					// Errors such as running out of memory are logged and rethrown rather than
					// turned into a rollback.
					throw e;
				}

				/*
				 * a parent folder named like xxx_1 or xxx_2 holds a spanned clip
				 */
				if (!error) {
					// When FilenameTemplate reads the parent folder name as a template ending in
					// "_%01d" with start index 1 or 2, the clip spans folders and span jobs are
					// queued.
					File fileSpanTest = new File(filenameTemplate.getTemplate());
					String folderName = fileSpanTest.getAbsoluteFile().getParent();
					try {
						FilenameTemplate filenameTemplate2 = new FilenameTemplate(folderName);
						if (filenameTemplate2.getTemplate().endsWith("_%01d")) {
							int startIndex = filenameTemplate2.getStartIndex();
							if ((1 == startIndex) || (2 == startIndex)) {
								// One span job is made for every track entry of the sequence just
								// merged.
								for (FinalCutXmlData finalCutXmlData : finalCutXmlDataList.subList(firstEntry, finalCutXmlDataList.size())) {
									FlattenSpanJob job = new FlattenSpanJob();
									String destinationPath = goodClip
											? ProjectSettings.INSTANCE.getDestinationParentFolder()
											: ProjectSettings.INSTANCE.getDestinationParentFolderBadClips();
									// Each span job is given the merged output's path, not the
									// source, so it works on the files just written.
									job.Create(finalCutXmlData.getFilenameTemplate(), destinationPath);
									// Span jobs with no movies are dropped so they do not run or
									// count in hasMovies.
									if (job.hasMovies()) {
										jobList.add(job);
									}
								}
							}
						}
					} catch (IOException e) {
						Logger.INSTANCE.addError("failed to create 'BAD_CLIPS' folder");
					}
				}
			}
			if (!ancillaryFileList.isEmpty()) {
				if (!error) {
					int length;
					byte[] buffer = new byte[ONE_MB_BUFFER];
					for (String sourceFilename : ancillaryFileList) {
						File sourceFile = new File(sourceFilename);
						this.sourceFilename = sourceFilename;

						if (hasMovies) {
							String destinationPath = goodClip ? ProjectSettings.INSTANCE.getDestinationParentFolder()
									: ProjectSettings.INSTANCE.getDestinationParentFolderBadClips();
							// Support files go into a "cd xml" folder under the good or bad
							// destination root.
							destinationFile = new File(destinationPath, "cd xml");
						} else {
							destinationFile = new File(destinationPath);
						}

						InputStream srcStream = null;
						OutputStream dstStream = null;
						try {
							if (createFolders(destinationFile)) {
								mergeActionList
										.add(new MergeAction(MergeActionType.MKDIR, destinationFile.getPath()));
							}
							destinationFile = new File(destinationFile.getPath(), sourceFile.getName());
							// A taken name gets a numbered suffix, so an existing file is never
							// overwritten.
							destinationFile = new File(getUniqueFilename(destinationFile.getPath()));

							// The COPY action is recorded before the file is opened, so a partly
							// written copy is also deleted on rollback.
							mergeActionList.add(new MergeAction(MergeActionType.COPY, destinationFile.getPath()));
							srcStream = new FileInputStream(sourceFile);
							dstStream = new FileOutputStream(destinationFile);
							length = srcStream.read(buffer);
							// A read result of -1 at end of file, or 0, ends the copy.
							while (0 < length) {
								// check for user abort
								if (Thread.currentThread().isInterrupted()) {
									throw new InterruptedException();
								}

								dstStream.write(buffer, 0, length);
								synchronized (this) {
									bytesWritten += length;
								}
								length = srcStream.read(buffer);
							}
							dstStream.close();
							// Streams are nulled after closing so the finally block does not close
							// them a second time.
							dstStream = null;

							srcStream.close();
							srcStream = null;

							// Closing before setting the time means no write follows it, so the
							// copy keeps the source's modified time.
							boolean succeeded = destinationFile.setLastModified(sourceFile.lastModified());
							if (!succeeded) {
								Logger.INSTANCE.addWarning(
										"failed to set modifed time on " + destinationFile.getAbsolutePath());
							}

							String text = "copied " + sourceFile;
							Logger.INSTANCE.add(text);

							String srcMovPath;
							String curProjRate;
							String newProjRate;
							int sd_hd_flag;

							String fileName;
							fileName = destinationFile.getName();

							/*
							 * prepare filesystem extension to lower case
							 */
							String extension = "";
							int pos;
							pos = fileName.lastIndexOf('.');
							if (-1 < pos) {
								extension = fileName.substring(pos);
								extension = extension.toLowerCase();
								fileName = fileName.substring(0, pos);
							}

							// Each copied XML file yields FCP XML for every track entry of every
							// sequence merged in this folder, named from the copied file's base
							// name.
							if (extension.equals(".xml")) {
								int trackCount = finalCutXmlDataList.size();
								for (int trackIndex = 0; trackCount > trackIndex; trackIndex++) {
									FinalCutXmlData finalCutXmlData;
									finalCutXmlData = finalCutXmlDataList.get(trackIndex);

									srcMovPath = finalCutXmlData.getFilenameTemplate();
									// Rates become two-decimal text, e.g. 24000/1001 gives
									// "23.98"; the project rate replaces it only when both its
									// parts are positive.
									curProjRate = String.format("%.2f",
											(float) finalCutXmlData.getFrameRateNumerator()
													/ finalCutXmlData.getFrameRateDenominator());
									if ((0 < ProjectSettings.INSTANCE.getFrameRateNumerator())
											&& (0 < ProjectSettings.INSTANCE.getFrameRateDenominator())) {
										newProjRate = String.format("%.2f",
												(float) ProjectSettings.INSTANCE.getFrameRateNumerator()
														/ ProjectSettings.INSTANCE.getFrameRateDenominator());
									} else {
										newProjRate = curProjRate;
									}
									String[] movieNames = finalCutXmlData.getFileIndexList();
									String[] startTimecodes = finalCutXmlData.getTimecodeList();
									int[] frameCounts = finalCutXmlData.getFrameCountList();
									finalcutxmlconverterrtn finalCutXML = new finalcutxmlconverterrtn();

									/*
									 * and fcp 7
									 */
									{
										String destinationPath = goodClip
												? ProjectSettings.INSTANCE.getDestinationParentFolder()
												: ProjectSettings.INSTANCE.getDestinationParentFolderBadClips();
										File xmlFolder = new File(destinationPath, "fcp 7 xml");
										if (createFolders(xmlFolder)) {
											mergeActionList.add(new MergeAction(MergeActionType.MKDIR,
													xmlFolder.getPath()));
										}
										File xmlFile = new File(xmlFolder, fileName + "_FCP7.xml");
										mergeActionList.add(new MergeAction(MergeActionType.CREATE, xmlFile.getPath()));
										sd_hd_flag = 1;
										if (0 != finalCutXML.convertFcp7Xml(destinationFile.getPath(),
												xmlFolder.getAbsolutePath(), srcMovPath, curProjRate, newProjRate,
												movieNames, startTimecodes, frameCounts, sd_hd_flag, trackIndex)) {
											// A nonzero result ends the track loop for this XML
											// file; the catch below logs it and the next support
											// file is still copied.
											throw new FinalCutXmlException(
													"failed to create FinalCut 7 XML on track " + trackIndex);
										}
									}

									/*
									 * and finalcut X
									 */
									{
										String destinationPath = goodClip
												? ProjectSettings.INSTANCE.getDestinationParentFolder()
												: ProjectSettings.INSTANCE.getDestinationParentFolderBadClips();
										File xmlFolder = new File(destinationPath, "fcp x xml");
										if (createFolders(xmlFolder)) {
											mergeActionList.add(new MergeAction(MergeActionType.MKDIR,
													xmlFolder.getPath()));
										}
										File xmlFile = new File(xmlFolder, fileName + "_FCPX.fcpxml");
										mergeActionList.add(new MergeAction(MergeActionType.CREATE, xmlFile.getPath()));
										sd_hd_flag = 1;
										if (0 != finalCutXML.convertFcp10Xml(destinationFile.getPath(),
												xmlFolder.getAbsolutePath(), srcMovPath, curProjRate, newProjRate,
												movieNames, startTimecodes, frameCounts, sd_hd_flag, trackIndex)) {
											throw new FinalCutXmlException(
													"failed to create FinalCut X XML on track " + trackIndex);
										}
									}
								}
							}
						} catch (InterruptedException e) {
							Logger.INSTANCE.add("operation aborted by user");
							error = true;
							break;
						} catch (IOException e) {
							Logger.INSTANCE.addError("failed to copy " + sourceFilename + " " + e.getMessage());
							error = true;
							break;
						} catch (FinalCutXmlException e) {
							Logger.INSTANCE.addError(
									"failed to create FCP XML files from " + sourceFilename + " " + e.getMessage());
							// continue processing this and remaining files
						} finally {
							// Close failures here are ignored, so they cannot hide the exception
							// that caused the exit.
							try {
								if (null != dstStream) {
									dstStream.close();
								}
								if (null != srcStream) {
									srcStream.close();
								}
							} catch (IOException e) {
							}
						}
					}
				}
			}
			// The loop test reads the size and then decrements, so with three actions it visits
			// indexes 2, 1, 0, deleting files before their folders; File.delete removes a folder
			// only when it is empty.
			if (error) {
				File file;
				int index = mergeActionList.size();
				while (0 < index--) {
					MergeAction mergeAction = mergeActionList.get(index);
					file = new File(mergeAction.getPath());
					if (MergeActionType.MKDIR == mergeAction.getType()) {
						file.delete();
					} else {
						if ((MergeActionType.CREATE == mergeAction.getType())
								|| (MergeActionType.MOVE == mergeAction.getType())
								|| (MergeActionType.COPY == mergeAction.getType())) {
							if (file.exists()) {
								file.delete();
							}
						}
					}
					// Logged for every action, even when nothing was there to delete.
					Logger.INSTANCE.add("deleted " + file);
				}
			}

			// Cleared so getSourceFilename falls through to child jobs once this folder is done.
			this.sourceFilename = null;
		}
		// Subfolder jobs run after this folder, whether or not it failed, but not after the user
		// aborted: the interrupt stays set for the whole job.
		for (JobStrategy job : jobList) {
			if (Thread.currentThread().isInterrupted()) {
				break;
			}
			job.Execute();
		}
	}

	/**
	 * Rewrites one sequence track by track, copying video and sound in half-second passes into new
	 * movies and starting a new file when the size limit is reached. Each track adds one
	 * FinalCutXmlData entry holding its output name and in/out timecodes.
	 */
	private void MergeSplit(FilenameTemplate filenameTemplate) throws IOException, Exception, InterruptedException {
		String destinationFilenameTemplate;
		File sourceFile = new File(filenameTemplate.getTemplate());
		/*
		 * are we in a good or bad project folder
		 */
		String destinationPath = goodClip ? ProjectSettings.INSTANCE.getDestinationParentFolder()
				: ProjectSettings.INSTANCE.getDestinationParentFolderBadClips();

		File destinationFile;
		destinationFile = new File(destinationPath, sourceFile.getName());
		destinationFilenameTemplate = destinationFile.getPath();
		long sequenceSize;
		sequenceSize = filenameTemplate.getSequenceSize();
		int fileCount;
		// Ceiling division: a 5 GB sequence with a 2 GB limit gives 2, then 5 GB exceeds 4 GB so
		// it becomes 3; the count only sets how many digits the output index gets.
		fileCount = (int) (sequenceSize / ProjectSettings.INSTANCE.getMaxFileSize());
		if (sequenceSize > (fileCount * ProjectSettings.INSTANCE.getMaxFileSize())) {
			fileCount++;
		}
		String extension;

		// The last four characters are taken as the extension, such as ".mov".
		extension = destinationFilenameTemplate.substring(destinationFilenameTemplate.length() - 4);
		int pos;
		// Cutting at the last '%' drops the source index pattern along with the extension, e.g.
		// "/dst/clip_%03d.mov" becomes "/dst/clip_".
		pos = destinationFilenameTemplate.lastIndexOf('%');
		if (-1 < pos) {
			destinationFilenameTemplate = destinationFilenameTemplate.substring(0, pos);
		} else {
			destinationFilenameTemplate = destinationFilenameTemplate.substring(0,
					destinationFilenameTemplate.length() - 4);
		}
		int indexDigitCount;
		// Digits in the output index are floor(log10(count)) + 1: 3 files give 1 digit and 10
		// files give 2.
		indexDigitCount = (int) ((Math.log(fileCount) / Math.log(10)) + 1.0);
		char ch;
		ch = destinationFilenameTemplate.charAt(destinationFilenameTemplate.length() - 1);
		if ((' ' == ch) || ('_' == ch) || ('-' == ch)) {
			/*
			 * already contains a delimiter
			 */
		} else {
			destinationFilenameTemplate += "_";
		}
		// The %s takes the track prefix and the number the file index, so "/dst/clip_%s%01d.mov"
		// gives "/dst/clip_0.mov" for one track or "/dst/clip_A_0.mov" for track A.
		destinationFilenameTemplate += "%s%0" + indexDigitCount + "d" + extension;

		// create the destination folder
		destinationFile = new File(destinationPath);
		if (!destinationFile.exists()) {
			Logger.INSTANCE.add("creating destination path " + destinationPath);
			// MKDIR is recorded only when this call made the folder, so rollback never removes a
			// folder that was already there.
			if (createFolders(destinationFile)) {
				mergeActionList.add(new MergeAction(MergeActionType.MKDIR, destinationPath));
			}
		}

		int startFrameCount = 0;
		int framecount = 0;
		TimecodeInfo timecodeInfo = null;
		FrameInfo frameInfo = null;
		long destinationDateTimeStamp = 0;
		String destinationFilename = "";
		// One-element array that getMediaSample fills with the duration of the sample it returns.
		int[] mediaSampleDuration = new int[1];
		ArrayList<MediaSampleData> soundMediaSampleDataList = new ArrayList<MediaSampleData>();
		long movieSize = 0;
		long lastMovieSize = 0;
		// Starts at 1 so the track loop runs once before the real video track count is read from
		// the first source file.
		int trackCount = 1;
		FileTypeMOV reader = null;
		FileTypeMOV writer = null;

		try {
			ArrayList<String> trackIdentifierList;
			trackIdentifierList = new ArrayList<String>();
			// A single track uses an empty prefix, so output names carry no track letter.
			trackIdentifierList.add("");
			int trackIndex;
			for (trackIndex = 0; trackCount > trackIndex; trackIndex++) {
				FinalCutXmlData finalCutXmlData;
				finalCutXmlData = new FinalCutXmlData();
				finalCutXmlData.setFilenameTemplate(destinationFilenameTemplate);

				int sourceFileIndex = 0;
				int destinationFileIndex = 0;
				// The loop runs getFrameCount() times, each pass formatting the template with the
				// start index plus the pass number to name the next source file.
				while (filenameTemplate.getFrameCount() > sourceFileIndex) {
					String movieFilename;
					movieFilename = String.format(filenameTemplate.getTemplate(),
							filenameTemplate.getStartIndex() + sourceFileIndex);

					// open the source movie
					reader = new FileTypeMOV();
					reader.open(movieFilename);
					// Stored in the field so getSourceFilename reports the movie being read.
					sourceFilename = movieFilename;
					Logger.INSTANCE.add("opened source movie " + movieFilename);

					reader.setTrackIndex(trackIndex);
					Logger.INSTANCE.add("selecting track " + trackIndex);

					// The first source file of each track sets the base timestamp and re-reads the
					// video track count.
					if (0 == sourceFileIndex) {
						File srcFile;
						srcFile = new File(movieFilename);
						destinationDateTimeStamp = srcFile.lastModified();
						Logger.INSTANCE.addDebug("source movie last modified date/time:" + destinationDateTimeStamp);
						if (0 == destinationDateTimeStamp) {
							Logger.INSTANCE.addError("failed to obtain source movie last modified date/time");
						}

						trackCount = reader.getTrackCount(FileTypeMOV.TrackType.kTrackTypeVideo);
						if (1 < trackCount) {
							// With more than one video track, the five prefixes A_, B_, C_, D_ and
							// QSLS_ name outputs by track index.
							trackIdentifierList.clear();
							trackIdentifierList.add("A_");
							trackIdentifierList.add("B_");
							trackIdentifierList.add("C_");
							trackIdentifierList.add("D_");
							trackIdentifierList.add("QSLS_");
						}
					}

					/*
					 * check the video format of the source movie
					 */
					if (null == frameInfo) {
						frameInfo = reader.getFrameInfo();
					}
					if (null == frameInfo) {
						throw new Exception("video track not found in movie " + movieFilename);
					}

					switch (frameInfo.getDataFormatType()) {
						case kDataFormatTypeAP4X:
						case kDataFormatTypeAP4H:
						case kDataFormatTypeAPCH:
						case kDataFormatTypeAPCN:
						case kDataFormatTypeAPCO:
						case kDataFormatTypeAPCS:
						case kDataFormatTypeAVDN220X:
						case kDataFormatTypeAVDN220:
						case kDataFormatTypeAVDN145:
						case kDataFormatTypeAVDN36:
							// the source rate, from this movie's own info that is not retimed
							finalCutXmlData.setFrameRate(reader.getFrameInfo().getTimeScale(), reader.getFrameInfo().getFrameDuration());

							// change the framerate?
							int tgtRate;
							int tgtScale;
							tgtRate = ProjectSettings.INSTANCE.getFrameRateNumerator();
							tgtScale = ProjectSettings.INSTANCE.getFrameRateDenominator();
							if ((0 < tgtRate) && (0 < tgtScale)) {
								int srcRate;
								int srcScale;
								srcRate = frameInfo.getTimeScale();
								srcScale = frameInfo.getFrameDuration();
								String srcRateText;

								float frameRate;
								frameRate = (float) srcRate / srcScale;
								// Rates are compared as text, e.g. 30000/1001 and 2997/100 both
								// give "29.97fps" and count as equal, so no retiming happens.
								if ((frameRate == (int) frameRate)) {
									srcRateText = String.format("%dfps", (int) frameRate);
								} else {
									srcRateText = String.format("%.2ffps", frameRate);
								}
								String tgtRateText;
								frameRate = (float) tgtRate / tgtScale;
								if ((frameRate == (int) frameRate)) {
									tgtRateText = String.format("%dfps", (int) frameRate);
								} else {
									tgtRateText = String.format("%.2ffps", frameRate);
								}

								if (!tgtRateText.equals(srcRateText)) {
									// Only progressive video is retimed; interlaced video keeps
									// its rate and only a message is logged.
									if (FrameInfo.eFieldType.kFieldTypeProgressive == frameInfo.getFieldType()) {
										String message;
										message = "changing frame rate from ";
										message += srcRateText;
										message += " to ";
										message += tgtRateText;
										Logger.INSTANCE.add(message);

										frameInfo.setFrameRate(ProjectSettings.INSTANCE.getFrameRateNumerator(),
												ProjectSettings.INSTANCE.getFrameRateDenominator());
										reader.setFrameInfo(frameInfo);
									} else {
										Logger.INSTANCE.add("unable to change the frame rate of INTERLACED movie");
									}
								}
							}
							break;
						default:
							throw new Exception("unsupported video compression in movie " + movieFilename);
					}

					SoundInfo soundInfo;
					soundInfo = reader.getSoundInfo();
					if (null != soundInfo) {
						switch (soundInfo.getDataFormatType()) {
							case kDataFormatTypeLPCM:
							case kDataFormatTypeTWOS:
							case kDataFormatTypeSOWT:
								break;
							default:
								throw new Exception("unsupported audio compression in movie " + movieFilename);
						}
					}

					/*
					 * get the timecode
					 */
					if (null == timecodeInfo) {
						timecodeInfo = reader.getTimecodeInfo();
						if (null == timecodeInfo) {
							Boolean dropFrame = false;
							int frameRate;
							// fractional rates round up; only 30000/1001 and 60000/1001 drop frames
							frameRate = (frameInfo.getTimeScale() + frameInfo.getFrameDuration() - 1) / frameInfo.getFrameDuration();
							// 30000/1001 gives (30000 + 1000) / 1001 = 30, and 30000 % 1001 = 971
							// is nonzero, so it drops frames; 25/1 gives 25 and does not.
							if (((30 == frameRate) || (60 == frameRate)) && (0 != frameInfo.getTimeScale() % frameInfo.getFrameDuration())) {
								dropFrame = true;
							}
							timecodeInfo = new TimecodeInfo(frameRate, dropFrame, false);
						} else {
							byte[] buffer;
							// Without this branch framecount stays 0; with it, the first timecode
							// sample is read as a big-endian int, which is ByteBuffer's default
							// order.
							buffer = reader.getMediaSample(FileTypeMOV.TrackType.kTrackTypeTimecode, 0,
									mediaSampleDuration);
							ByteBuffer bb = ByteBuffer.wrap(buffer);
							framecount = bb.getInt();
							// Saved so each later track restarts from the same frame count.
							startFrameCount = framecount;
						}
					}

					long soundDuration = 0;
					long videoDuration = 0;
					if ((null != soundInfo) && reader.isTrackEnabled(FileTypeMOV.TrackType.kTrackTypeSound)) {
						soundDuration = reader.getMediaDuration(FileTypeMOV.TrackType.kTrackTypeSound);
					}
					if (reader.isTrackEnabled(FileTypeMOV.TrackType.kTrackTypeVideo)) {
						videoDuration = reader.getMediaDuration(FileTypeMOV.TrackType.kTrackTypeVideo);
					}
					int soundTimeScale = reader.getMediaTimeScale(FileTypeMOV.TrackType.kTrackTypeSound);
					int videoTimeScale = reader.getMediaTimeScale(FileTypeMOV.TrackType.kTrackTypeVideo);
					long soundMediaPosition = 0;
					long videoMediaPosition = 0;
					// Each pass copies up to half a second of sound and video, checks for a
					// cancel, and may close the current output file.
					while ((soundMediaPosition < soundDuration) || videoMediaPosition < videoDuration) {
						// check for user abort
						if (Thread.currentThread().isInterrupted()) {
							throw new InterruptedException();
						}
						// A null writer means a new output file is due, either at the start or
						// after a split.
						if (null == writer) {
							byte[] buffer = new byte[4];
							ByteBuffer bb = ByteBuffer.wrap(buffer);
							/*
							 * convert frame count to timecode
							 */
							Timecode timecode = Timecode.fromFrameCount(framecount,
									timecodeInfo.getNumberOfFrames(), timecodeInfo.isDropFrame().booleanValue());
							// In counter mode the timecode sample holds hours, minutes, seconds
							// and frames as one byte each; otherwise it holds the frame count as a
							// four-byte int.
							if (timecodeInfo.isCounter()) {
								bb.put((byte) (timecode.getHours() & 0x000000ff));
								bb.put((byte) (timecode.getMinutes() & 0x0000007f));
								bb.put((byte) (timecode.getSeconds() & 0x000000ff));
								bb.put((byte) (timecode.getFrames() & 0x000000ff));
							} else {
								bb.putInt(framecount);
							}

							destinationFilename = String.format(destinationFilenameTemplate,
									trackIdentifierList.get(trackIndex), destinationFileIndex);
							destinationFilename = getUniqueFilename(destinationFilename);
							destinationFileIndex++;

							writer = new FileTypeMOV();
							writer.create(destinationFilename);
							writer.addTrack(FileTypeMOV.TrackType.kTrackTypeVideo);
							if (null != soundInfo) {
								writer.addTrack(FileTypeMOV.TrackType.kTrackTypeSound);
							}
							writer.addTrack(FileTypeMOV.TrackType.kTrackTypeTimecode);
							// Links the video track to the timecode track so the timecode applies
							// to the video.
							writer.addTrackReference(FileTypeMOV.TrackType.kTrackTypeVideo, 0, FileTypeMOV.TrackType.kTrackTypeTimecode, 0);
							writer.setFrameInfo(frameInfo);
							writer.setSoundInfo(soundInfo);
							writer.setTimecodeInfo(timecodeInfo);
							writer.addMediaSample(FileTypeMOV.TrackType.kTrackTypeTimecode, buffer, 1);
							// Recorded right after creation so a failed merge deletes this partial
							// movie.
							mergeActionList.add(new MergeAction(MergeActionType.CREATE, destinationFilename));

							Logger.INSTANCE.add("created destination movie " + destinationFilename);
							lastMovieSize = 0;
							movieSize = 0;

							/*
							 * start the endpoints of this split movie
							 */
							finalCutXmlData.setInPoint(timecode);
						}

						int soundBufferSize = 0;
						if (null != soundInfo) {
							// Half a second of sound per pass: a 48000 timescale reads up to 24000
							// units.
							long endPosition = Math.min(soundMediaPosition + (soundTimeScale >>> 1), soundDuration);
							while (soundMediaPosition < endPosition) {
								byte[] buffer;
								buffer = reader.getMediaSample(FileTypeMOV.TrackType.kTrackTypeSound,
										soundMediaPosition, mediaSampleDuration);
								soundMediaSampleDataList.add(new MediaSampleData(buffer, mediaSampleDuration[0]));
								soundBufferSize += buffer.length;
								// A zero duration would leave the position unchanged and the loop
								// would never end.
								if (1 > mediaSampleDuration[0]) {
									throw new Exception("zero length sound media sample duration");
								}
								soundMediaPosition += mediaSampleDuration[0];
							}
							if (0 < soundMediaSampleDataList.size()) {
								byte[] buffer;
								buffer = new byte[soundBufferSize];
								int offset;
								offset = 0;
								for (MediaSampleData mediaSampleData : soundMediaSampleDataList) {
									System.arraycopy(mediaSampleData.data, 0, buffer, offset,
											mediaSampleData.data.length);
									offset += mediaSampleData.data.length;
								}
								// Sample count is bytes per channel-frame, (channels × bits) >>>
								// 3: 2 channels of 24 bits give 6 bytes, so 6000 bytes make 1000
								// samples.
								int soundMediaSampleCount = soundBufferSize
										/ (soundInfo.getChannelCount() * soundInfo.getBitsPerSample() >>> 3);
								writer.addMediaSample(FileTypeMOV.TrackType.kTrackTypeSound, buffer, soundMediaSampleCount);
								soundMediaSampleDataList.clear();
							}
						}

						// Half a second of video, rounded up: a timescale of 25 gives 13 units and
						// 24000 gives 12000.
						long endPosition = Math.min(videoMediaPosition + ((videoTimeScale + 1) / 2), videoDuration);
						int videoBufferSize;
						videoBufferSize = 0;
						while (videoMediaPosition < endPosition) {
							byte[] buffer = reader.getMediaSample(FileTypeMOV.TrackType.kTrackTypeVideo,
									videoMediaPosition, mediaSampleDuration);
							videoBufferSize += buffer.length;
							if (1 > mediaSampleDuration[0]) {
								throw new Exception("zero length video media sample duration");
							}
							// Each video sample is written as one frame, and framecount tracks the
							// timecode position for the out point.
							writer.addMediaSample(FileTypeMOV.TrackType.kTrackTypeVideo, buffer, 1);
							framecount++;
							videoMediaPosition += mediaSampleDuration[0];
						}

						/*
						 * split off a new movie if we are full
						 */
						lastMovieSize = movieSize;
						// Only the growth since the last pass is added to bytesWritten, so
						// progress is not counted twice.
						movieSize = writer.getMovieSize();
						synchronized (this) {
							bytesWritten += movieSize - lastMovieSize;
						}
						// The pass's read bytes are added to the writer's reported size, and the
						// file is closed once that sum reaches the limit.
						if (ProjectSettings.INSTANCE.getMaxFileSize() <= movieSize + soundBufferSize + videoBufferSize) {
							writer.close();
							if (0 != destinationDateTimeStamp) {
								File file = new File(destinationFilename);
								if (!file.setLastModified(destinationDateTimeStamp)) {
									Logger.INSTANCE.addError("failed to set last modified date/time on " + file);
								}
								// increment the timestamp for the next file
								long delta = (writer.getMovieDuration() * 1000L) / writer.getMovieTimeScale();
								destinationDateTimeStamp += delta;
							} else {
								Logger.INSTANCE.addDebug("unable to change destination movie last modified date/time");
							}
							writer = null;

							/*
							 * finish off the endpoints of this split movie
							 */
							finalCutXmlData.setOutPoint(Timecode.fromFrameCount(framecount,
									timecodeInfo.getNumberOfFrames(), timecodeInfo.isDropFrame().booleanValue()));
						}
					}

					reader.close();
					reader = null;
					sourceFileIndex++;
				}
				// Closes the last, partly filled output file of the track; its timestamp is set
				// but not advanced.
				if (null != writer) {
					writer.close();
					if (0 != destinationDateTimeStamp) {
						File file = new File(destinationFilename);
						if (!file.setLastModified(destinationDateTimeStamp)) {
							Logger.INSTANCE.addError("failed to set last modified date/time on " + file);
						}
					}
					writer = null;

					/*
					 * finish off the endpoints of this split movie
					 */
					finalCutXmlData.setOutPoint(Timecode.fromFrameCount(framecount, timecodeInfo.getNumberOfFrames(),
							timecodeInfo.isDropFrame().booleanValue()));
				}

				/*
				 * rename the destination file without the filename template
				 */
				if (1 == destinationFileIndex) {
					File srcFile = new File(destinationFilename);
					pos = destinationFilenameTemplate.lastIndexOf(".");
					extension = destinationFilenameTemplate.substring(pos);
					pos = destinationFilenameTemplate.lastIndexOf("%", pos);
					destinationFilename = destinationFilenameTemplate.substring(0, pos);
					destinationFilename = String.format(destinationFilename, trackIdentifierList.get(trackIndex));
					pos = destinationFilename.length();
					// Walks back over trailing spaces, underscores and dashes: "/dst/clip_" stops
					// at 'p', giving "/dst/clip.mov", while "/dst/clip_A_" gives
					// "/dst/clip_A.mov".
					while (0 < pos--) {
						ch = destinationFilename.charAt(pos);
						if ((' ' == ch) || ('_' == ch) || ('-' == ch)) {
							/*
							 * nothing to do
							 */
						} else {
							break;
						}
					}
					// If only delimiters or a single character remain, pos ends at 0 or -1 and the
					// file keeps its indexed name.
					if (0 < pos) {
						File dstFile;
						dstFile = new File(
								getUniqueFilename(destinationFilename.substring(0, pos + 1) + extension));
						srcFile.renameTo(dstFile);
						mergeActionList.add(new MergeAction(MergeActionType.MOVE, dstFile.getPath()));
						Logger.INSTANCE.add("renamed " + srcFile + " to " + dstFile);
						// The entry now points at the renamed file rather than at the name
						// template.
						finalCutXmlData.setFilenameTemplate(dstFile.getAbsolutePath());
					}
				}

				finalCutXmlDataList.add(finalCutXmlData);
				// Resetting the count makes the next track's timecode start where this one did.
				framecount = startFrameCount;
			}
		} finally {
			// Closes a reader or writer left open when an exception ended the merge.
			if (null != reader) {
				reader.close();
			}
			if (null != writer) {
				writer.close();
			}
		}
	}

	@Override
	public Boolean hasMovies() {
		Boolean hasMovies = false;

		if (!movieList.isEmpty()) {
			hasMovies = true;
		}
		if (!hasMovies) {
			for (JobStrategy job : jobList) {
				if (job.hasMovies()) {
					hasMovies = true;
					break;
				}
			}
		}

		return hasMovies;
	}

	@Override
	public long getSize() {
		long jobSize = 0;

		for (JobStrategy job : jobList) {
			jobSize += job.getSize();
		}
		jobSize += this.jobSize;

		return jobSize;
	}

	@Override
	public synchronized long getBytesWritten() {
		long count = 0;

		for (JobStrategy job : jobList) {
			count += job.getBytesWritten();
		}
		count += bytesWritten;

		return count;
	}

	@Override
	public synchronized String getSourceFilename() {
		String filename = null;

		for (JobStrategy job : jobList) {
			filename = job.getSourceFilename();
			if (null != filename) {
				break;
			}
		}
		if (null == filename) {
			filename = sourceFilename;
		}

		return filename;
	}

	/**
	 * Create the specified folders
	 * 
	 * @param path The path of directories that are to be created
	 * @return <b>true</b> if the full path is created, or <br>
	 *         <b>false</b> if the folders already exist
	 * @throws IOException if the path exists and is not a writable directory
	 */
	private boolean createFolders(File path) throws IOException {
		// A true result makes Execute and MergeSplit record an MKDIR action, so only folders this
		// job made are removed on rollback.
		boolean ret = false;

		if (!path.exists()) {
			path.mkdirs();
			ret = true;
		} else {
			if (!path.isDirectory()) {
				throw new IOException("destination " + path + " exists and is NOT a directory");
			}
			if (!path.canWrite()) {
				throw new IOException("destination " + path + " is NOT writable");
			}
		}

		return ret;
	}

	private String getUniqueFilename(String destinationFilename) {
		File file;

		file = new File(destinationFilename);
		if (file.exists()) {
			int index;
			String newDestinationFilenameTemplate;
			// The suffix goes before the last dot of the name, e.g. "clip.mov" becomes "clip_1.mov"
			// and "README" "README_1"; the loop tries 1, 2, 3 and so on until a free name is found.
			int dot = destinationFilename.lastIndexOf('.');
			// A dot that sits in a folder name is ignored: "/a.b/README" becomes "/a.b/README_1".
			if (dot < destinationFilename.lastIndexOf(File.separatorChar)) {
				dot = destinationFilename.length();
			}
			newDestinationFilenameTemplate = destinationFilename.substring(0, dot);
			newDestinationFilenameTemplate += "_%d";
			newDestinationFilenameTemplate += destinationFilename.substring(dot);
			index = 1;
			do {
				destinationFilename = String.format(newDestinationFilenameTemplate, index);
				file = new File(destinationFilename);
				if (!file.exists()) {
					break;
				}
				index++;
			} while (true);
		}

		return destinationFilename;
	}

	@Override
	public String toString() {
		String destinationPath = goodClip ? ProjectSettings.INSTANCE.getDestinationParentFolder()
				: ProjectSettings.INSTANCE.getDestinationParentFolderBadClips();
		String text;
		text = "destination:(" + destinationPath + ")";
		if (!movieList.isEmpty()) {
			for (FilenameTemplate filenameTemplate : movieList) {
				text += "," + filenameTemplate.toString();
			}
		} else {
			text += ",(no movies)";
		}
		if (!ancillaryFileList.isEmpty()) {
			text += "(ancillary[";
			for (String filename : ancillaryFileList) {
				text += "," + filename;
			}
			text += "])";
		} else {
			text += ",(no ancillary files)";
		}
		text += ",[\n";
		if (!jobList.isEmpty()) {
			for (JobStrategy job : jobList) {
				text += "\t" + job.toString() + "\n";
			}
		} else {
			text += "no subfolders";
		}
		text += "]";

		return text;
	}
}
