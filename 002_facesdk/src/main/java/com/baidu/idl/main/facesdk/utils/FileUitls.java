/*
 * Appends one UTF-8 record per call to a text file resolved against the working directory.
 */
package com.baidu.idl.main.facesdk.utils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

/**
 * 文件工具
 */
public class FileUitls {

    /**
     * 记录识别 id 所用的特征类型：在工作目录下的文本文件末尾追加一行 "id 类型"（UTF-8）。
     * 写入失败时只打印，不抛出。
     *
     * @param id          识别出的 id
     * @param featureType 特征类型，如 "注册照识别"
     * @param fileName    文件名
     */
    public static void saveFeatureType(int id, String featureType, String fileName) {
        // For id 1 and type "注册照识别", the line reads "1 注册照识别" followed by a newline.
        String line = id + " " + featureType + "\n";
        try {
            // CREATE makes the file if it is absent and APPEND adds to its end, so earlier records
            // persist across calls and runs.
            Files.write(Paths.get(fileName), line.getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
