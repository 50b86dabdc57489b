package com.wellebex.filegmu.fileselect;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 文件选择：列出一个目录（默认外部存储根目录）中的文件夹和文件，进入文件夹或选中文件；
 * 选中文件时以结果码102返回，extra "filePath"为文件的绝对路径
 */
public class FileSelectorActivity extends Activity {

    /**
     * Not RESULT_OK; callers have to check for 102.
     */
    public static final int RESULT_SELECT_FILE = 102;

    /**
     * Indexes match the adapter rows, so both lists must be filled in the same order.
     */
    private final List<File> mFiles = new ArrayList<File>();
    private ArrayAdapter<String> mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView list = new ListView(this);
        mAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        list.setAdapter(mAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                File file = mFiles.get(position);
                if (file.isDirectory()) {
                    show(file);
                } else {
                    setResult(RESULT_SELECT_FILE, new Intent().putExtra("filePath", file.getAbsolutePath()));
                    finish();
                }
            }
        });
        setContentView(list);
        show(Environment.getExternalStorageDirectory());
    }

    private void show(File dir) {
        setTitle(dir.getAbsolutePath());
        mFiles.clear();
        mAdapter.clear();
        // null when the directory is unreadable or is not a directory; the list then stays empty.
        File[] files = dir.listFiles();
        if (files != null) {
            // Sorted by pathname, with folders and files mixed together.
            Arrays.sort(files);
            for (File file : files) {
                mFiles.add(file);
                mAdapter.add(file.isDirectory() ? file.getName() + "/" : file.getName());
            }
        }
    }
}
