/*
 * Feeds a file to a caller-supplied processor, either in byte blocks or line by line, and stops
 * early when the processor returns false; the processor's getResult is then what the method
 * returns. The line readers can start at the first line that contains a marker text, scanning
 * forward, or walk the file from its end in readFileReversely. The isFirstLine argument flags the
 * matching line. Each reader closes what it reads from in a finally block, including the caller's
 * InputStream in the block variant. With a null processor the file is read to its end and null is
 * returned.
 */
package fm.lizhi.push.common.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

public class FileUtil {
    
    /**
     * Default block size of 4096 bytes for the File overload that takes no size.
     */
    private static final int BUF_SIZE = 1024 * 4;
    
    /**
     * 分块读取文件内容
     * @param file
     * @param processor 处理器
     * @return 
     * @throws Exception
     */
    public static <T> T readFile(File file, FileBlockProcessor<T> processor) throws Exception {
        return readFile(file, BUF_SIZE, processor);
    }

    /**
     * 分块读取文件内容
     * @param file
     * @param bufferSize
     * @param processor 处理器
     * @return
     * @throws Exception
     */
    public static <T> T readFile(File file, int bufferSize, FileBlockProcessor<T> processor) throws Exception {
        // The FileInputStream opened here is closed by the InputStream overload's finally block,
        // also when the processor throws.
        return readFile(new FileInputStream(file), bufferSize, processor);
    }
    
    /**
     * 按行读取文件内容
     * @param file
     * @param processor 处理器
     * @return 
     * @throws Exception
     */
    public static <T> T readFile(File file, FileLineProcessor<T> processor) throws Exception  {
        BufferedReader reader = null;
        try {
            // FileReader decodes with the platform default charset, so the same bytes can give
            // different text on hosts with different defaults.
            reader = new BufferedReader(new FileReader(file));
            int count = 0;
            String line = null;
            while ((line = reader.readLine()) != null) {
                count++;
                if (processor != null) {
                    // Here isFirstLine is true only for the file's first line, unlike the
                    // marker-based readers, where it flags the matching line. A false return stops
                    // the read at once, and the reader is still closed.
                    boolean continueReading = processor.processLine(line, count == 1);
                    if (!continueReading) {
                        return processor.getResult();
                    }
                }
            }
            return processor == null ? null : processor.getResult();
        } finally {
            if (reader != null) {
                reader.close();
            }
        }
    }
    
    /**
     * 分块读取文件内容
     * @param input
     * @param bufferSize
     * @param processor 处理器
     * @return 
     * @throws Exception
     */
    public static <T> T readFile(InputStream input, int bufferSize, FileBlockProcessor<T> processor)
            throws Exception {
        try {
            byte[] buffer = new byte[bufferSize];
            int offset = 0;
            int len = 0;
            boolean isLastBlock = false;
            // read may return fewer bytes than requested even before the end, so block lengths are
            // not guaranteed to equal bufferSize.
            while((len = input.read(buffer)) != -1) {
                if (len != bufferSize) {
                    // A short read is trimmed to a copy of exactly len bytes so the processor sees
                    // no stale bytes. That trimmed array then stays the read buffer, so later
                    // reads take at most that many bytes.
                    buffer = ArrayUtils.subarray(buffer, 0, len);
                }
                // available() == 0 is taken to mean end of stream. isLastBlock is never reset, so
                // once set it stays true for any block that still follows. An empty stream never
                // calls processBlock.
                if (input.available() == 0) {
                    isLastBlock = true;
                }
                if (processor != null) {
                    // offset is the position of this block's first byte in the stream; with full
                    // 4096-byte blocks it runs 0, 4096, 8192.
                    boolean continueReading = processor.processBlock(buffer, offset, isLastBlock);
                    if (!continueReading) {
                        return processor.getResult();
                    }
                }
                offset += buffer.length;
            }
            return processor == null ? null : processor.getResult();
        } finally {
            // The caller's stream is closed here as well, so it cannot be read again after this
            // call.
            input.close();
        }
    }
    
    /**
     * 读取文件指定内容剩余行，包括指定内容的行
     * @param file
     * @param processor
     * @param specificContentThatLineContained
     * @return 返回处理器的结果
     * @throws Exception
     */
    public static <T> T readFileRemainLinesInclusive(File file, FileLineProcessor<T> processor, String specificContentThatLineContained)
            throws Exception {
        // Matches the marker as a substring anywhere in the line, without using headSep. The
        // matching line is passed with isFirstLine true.
        return readFileRemainLines(file, processor, specificContentThatLineContained, true, false, null);
    }

    /**
     * 读取文件指定内容剩余行，不包括指定内容的行
     * @param file
     * @param processor
     * @param specificContentThatLineContained
     * @return 返回处理器的结果
     * @throws Exception
     */
    public static <T> T readFileRemainLinesExclusive(File file, FileLineProcessor<T> processor, String specificContentThatLineContained)
            throws Exception {
        // Uses the same search, but the matching line is skipped, so the first line passed is the
        // one after it, with isFirstLine false.
        return readFileRemainLines(file, processor, specificContentThatLineContained, false, false, null);
    }

    /**
     * 读取文件指定内容剩余行
     * @param file
     * @param processor
     * @param specificContentThatLineContained
     * @param inclusiveSpecificLine 是否包含指定内容所在行
     * @param justCompareHead 是否只比较行头部分
     * @param headSep 行头和实际内容的分隔符
     * @return 返回处理器的结果
     * @throws Exception
     */
    public static <T> T readFileRemainLines(File file, FileLineProcessor<T> processor, String specificContentThatLineContained, 
            boolean inclusiveSpecificLine, boolean justCompareHead, String headSep) throws Exception {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(file));
            boolean hasFindFlag = false;
            boolean isFirstLine = false;
            boolean hasReadFirstLine = false;
            boolean shouldProcess = false;
            // A null or empty marker counts as already found: every line is processed and
            // isFirstLine is never set.
            hasFindFlag = specificContentThatLineContained == null ? true
                    : specificContentThatLineContained.equals("") ? true : false;
            String line = null;
            while ((line = reader.readLine()) != null) {
                // Once the marker line is found, all later lines are processed without further
                // matching.
                if (hasFindFlag) {
                    shouldProcess = true;
                } else {
                    if (justCompareHead) {
                        // In head mode only the text before the first headSep is compared, by
                        // equality: with separator "|", the line "A1|x" has head "A1", so marker
                        // "A1" does not match a line whose head is "A10". A line without the
                        // separator is its own head, an empty line has head "", and a null headSep
                        // splits on whitespace.
                        String head = ArrayUtils.get(StringUtils.splitByWholeSeparator(line, headSep), 0, "");
                        if (specificContentThatLineContained.equals(head)) {
                            hasFindFlag = true;
                            shouldProcess = true;
                            // Marks the matching line as the first one; hasFindFlag keeps this
                            // branch from running again.
                            if (!hasReadFirstLine) {
                                isFirstLine = true;
                                hasReadFirstLine = true;
                            }
                        }
                    } else if (line.contains(specificContentThatLineContained)) {
                        hasFindFlag = true;
                        shouldProcess = true;
                        if (!hasReadFirstLine) {
                            isFirstLine = true;
                            hasReadFirstLine = true;
                        }
                    }
                }
                // Exclusive mode drops only the marker line. With a null or empty marker,
                // isFirstLine is never set, so exclusive mode then drops nothing.
                if (isFirstLine && !inclusiveSpecificLine) {
                    shouldProcess = false;
                }
                if (shouldProcess && processor != null) {
                    boolean continueReading = processor.processLine(line, isFirstLine);
                    if (!continueReading) {
                        return processor.getResult();
                    }
                }
                // Cleared after each line so only the marker line carries the flag.
                isFirstLine = false;
            }
            return processor == null ? null : processor.getResult();
        } finally {
            if (reader != null) {
                reader.close();
            }
        }
    }

    /**
     * 返回文件包含指定内容的最后一行
     * @param file
     * @param specificContentThatLineContained
     * @return
     * @throws Exception
     */
    public static String readFileLastTargetLine(File file, String specificContentThatLineContained) throws Exception {
        // Scans backwards and stops at the first match, which is the last matching line in file
        // order. Returns null if no line contains the text, and the file's last line if the text
        // is null or empty.
        return readFileReversely(file, new FileLineProcessor<String>() {
            String targetLine = null;
            @Override
            public boolean processLine(String line, boolean isFirstLine) throws Exception {
                targetLine = line;
                // Returning false ends the scan after the first line that is processed.
                return false;
            }
            @Override
            public String getResult() throws Exception {
                return targetLine;
            }
        }, specificContentThatLineContained);
    }

    /**
     * 倒序读取文件
     * @param file
     * @param processor
     * @param specificContentThatLineContained
     * @return 返回处理器的结果
     * @throws Exception
     */
    public static <T> T readFileReversely(File file, FileLineProcessor<T> processor, String specificContentThatLineContained) throws Exception {
        RandomAccessFile accessFile = null;
        try {
            boolean hasFindFlag = false;
            boolean isFirstLine = false;
            boolean hasReadFirstLine = false;
            boolean shouldProcess = false;
            hasFindFlag = specificContentThatLineContained == null ? true
                    : specificContentThatLineContained.equals("") ? true : false;
            String line = null;
            accessFile = new RandomAccessFile(file, "r");
            long fileLength = accessFile.length();
            // The byte at the end is never tested as a separator, because seek(--positionIdx)
            // steps back before reading, so a trailing newline yields no empty last line. For
            // "ab\ncd\n", bytes 4 and 3 are passed over, the newline at 2 leads to "cd", and
            // reaching byte 0 reads "ab". An empty file skips the loop.
            long positionIdx = fileLength - 1;
            while (positionIdx >= 0) {
                if (positionIdx > 0) {
                    // Each step back costs its own seek and one-byte read, so the cost grows with
                    // the distance from the end to the line where the processor stops, not with
                    // the file size.
                    accessFile.seek(--positionIdx);
                    byte sign = accessFile.readByte();
                    // the '\r' of a "\r\n" ends no line of its own: the '\n' after it does
                    if (sign != '\n' && (sign != '\r' || accessFile.readByte() == '\n')) {
                        if (positionIdx > 0) {
                            continue;
                        }
                        // reached the file start: read the first line from its first byte
                        accessFile.seek(0);
                    } else {
                        // The line starts just after the separator. positionIdx stays on the
                        // separator so the next pass goes on scanning below it.
                        accessFile.seek(positionIdx + 1);
                    }
                }
                // RandomAccessFile.readLine stops at \n, \r or \r\n and leaves the terminator out.
                line = accessFile.readLine();
                if (line == null) {
                    continue;
                }
                // readLine takes each byte for a char: decode the line's bytes as the forward readers do
                line = new String(line.getBytes(StandardCharsets.ISO_8859_1));
                // Unlike readFileRemainLines, there is no exclusive mode: the marker line itself
                // is passed to the processor.
                if (hasFindFlag) {
                    shouldProcess = true;
                } else {
                    if (line.contains(specificContentThatLineContained)) {
                        hasFindFlag = true;
                        shouldProcess = true;
                        // The first match met going backwards, that is the last match in the file,
                        // gets isFirstLine true; the lines after it in the scan come from earlier
                        // in the file.
                        if (!hasReadFirstLine) {
                            isFirstLine = true;
                            hasReadFirstLine = true;
                        }
                    }
                }
                if (shouldProcess && processor != null) {
                    boolean continueReading = processor.processLine(line, isFirstLine);
                    if (!continueReading) {
                        return processor.getResult();
                    }
                }
                isFirstLine = false;
                // At position 0 the first line has just been read. The loop condition would still
                // hold, and without this break another readLine would run from the current file
                // pointer.
                if (positionIdx == 0) {
                    break;
                }
            }
            return processor == null ? null : processor.getResult();
        } finally {
            if (accessFile != null) {
                accessFile.close();
            }
        }
    }
    
    public static void main(String[] args) throws Exception {
    }

    private static void testReadFileLastTargetLine() throws Exception {
        String filePath = "E:/application.log.2015-09-07";
        File file = new File(filePath);
        String target = readFileLastTargetLine(file, "21:21:45.737");
        System.out.println(target);
    }

    private static void testReadFileReversely() throws Exception {
        String filePath = "E:/application.log.2015-09-07";
        File file = new File(filePath);
        long startTime = System.currentTimeMillis();
        int lineCount = readFileReversely(file, new FileLineProcessor<Integer>() {
            int lineCount = 0;
            @Override
            public boolean processLine(String line, boolean isFirstLine) throws Exception {
                lineCount++;
                return true;
            }
            @Override
            public Integer getResult() throws Exception {
                return lineCount;
            }
        }, "111111111111");
        long endTime = System.currentTimeMillis();
        long timeUsed = (endTime - startTime);
        System.out.println("lineCount: " + lineCount + ", timeUsed: " + timeUsed);
    }


    private static void testReadFileRemain() throws Exception {
        String filePath = "E:/AuthUtils.java";
        File file = new File(filePath);
        int lineCount = FileUtil.readFileRemainLinesInclusive(file, new FileLineProcessor<Integer>() {
            int lineCount = 0;
            @Override
            public boolean processLine(String line, boolean isFirstLine) throws Exception {
                lineCount++;
                if (isFirstLine) {
                    System.out.println("first line: " + line);
                } else {
                    System.out.println(line);
                }
                return true;
            }
            @Override
            public Integer getResult() throws Exception {
                return lineCount;
            }
        }, "AuthUtils");
        System.out.println("lineCount: " + lineCount);
    }

    private static void testReadFileBlock() throws Exception, NoSuchAlgorithmException, IOException, FileNotFoundException {
        String filePath = "D:/Download/WeChat_C1012.exe";
        int bufferSize = 1024 * 1024 * 2;
        File file = new File(filePath);
        final AtomicReference<String> fileMd5 = new AtomicReference<String>();
        readFile(file, bufferSize, new FileBlockProcessor<String>() {
            MessageDigest fileMd5Digest = MessageDigest.getInstance("MD5");
            @Override
            public boolean processBlock(byte[] block, int offset, boolean isLastBlock) {
                processFileBlock(block);
                if (isLastBlock) {
                    // The digest is updated with every block and finished only on the block
                    // flagged last; the signum 1 makes BigInteger read the digest bytes as an
                    // unsigned number before hex formatting.
                    BigInteger bigInt = new BigInteger(1, fileMd5Digest.digest());
                    fileMd5.set(bigInt.toString(16));
                    System.out.println("fileMd5: " + fileMd5.get());
                }
                return true;
            }
            private void processFileBlock(byte[] block) {
                fileMd5Digest.update(block);
                String blockMd5 = DigestUtils.md5Hex(block);
                System.out.println("blockMd5: " + blockMd5);
            }
            @Override
            public String getResult() {
                return "result";
            }
        });
        System.out.println("apache tools: " + DigestUtils.md5Hex(new FileInputStream(file)));
    }
    
    /**
     * 文件块处理器
     */
    public interface FileBlockProcessor<T> {
        /**
         * 处理读入的文件块
         * @param block 文件块
         * @param offset 文件块偏移量
         * @param isLastBlock 是否是最后一个文件块
         * @return 是否继续读取文件
         * @throws Exception
         */
        boolean processBlock(byte[] block, int offset, boolean isLastBlock) throws Exception;


        /**
         * @return 返回文件块处理结果
         * @throws Exception 
         */
        T getResult() throws Exception;
    }


    /**
     * 文件行处理器
     */
    public interface FileLineProcessor<T> {
        /**
         * 处理读入的文件行
         * @param line 文件行
         * @param isfirst 是否是首行或首个包含指定内容的行
         * @return 是否继续读取文件
         * @throws Exception
         */
        boolean processLine(String line, boolean isfirst) throws Exception;
        

        /**
         * @return 返回文件行处理结果
         * @throws Exception 
         */
        T getResult() throws Exception;
    }

}
