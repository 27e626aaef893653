/*
 * Streams a file's lines from last to first. Each line comes out in forward byte order, ending
 * with its own newline. read() serves bytes from readPos up to currentLineEnd, and when the line
 * is used up, readPreviousLine seeks back one line. An empty file or the file's start gives -1.
 */
package com.wellelio.nutapp.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

public class ReverseLineInputStream extends InputStream {
    public RandomAccessFile in;

    public long currentLineStart = -1;//当前行头指针,从0开始
    public long currentLineEnd = -1;
    public long readPos = -1;

    public long lastIndex = -1;

    public ReverseLineInputStream(File file) throws FileNotFoundException {
        in = new RandomAccessFile(file, "r");
        currentLineStart = file.length();
        currentLineEnd = file.length();
        lastIndex = file.length() - 1;
        readPos = currentLineEnd;
    }

    public void readPreviousLine() throws IOException {
        long startPos = currentLineStart;
        currentLineEnd = startPos;
        if (startPos == 0) {
            currentLineEnd = -1;
            currentLineStart = -1;
            readPos = -1;
            return;
        }
        // 跳过当前行前的换行符，向前查找上一个换行符
        long filePos = startPos - 1;
        // Starting at startPos - 1 and pre-decrementing skips the newline that ends the previous
        // line, so that newline stays in the previous line's output. For example, "ab\ncd\n"
        // yields "cd\n" (bytes 3 to 5) and then "ab\n" (bytes 0 to 2).
        while (--filePos >= 0) {
            in.seek(filePos);
            if (in.readByte() == '\n' && filePos != lastIndex) {
                break;
            }
        }
        currentLineStart = filePos + 1;
        readPos = currentLineStart;
    }

    @Override
    public int read() throws IOException {
        if (readPos < currentLineEnd) {
            in.seek(readPos++);
            return in.readUnsignedByte();
        } else if (readPos < 0) {
            return -1;
        } else {
            readPreviousLine();
            return read();
        }
    }

    @Override
    public void close() throws IOException {
        in.close();
    }
}
