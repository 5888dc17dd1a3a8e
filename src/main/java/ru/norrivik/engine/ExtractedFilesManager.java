package ru.norrivik.engine;

import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

/**
 * Gives players a file on disk for a game file. The file is extracted once, through
 * EngineActivity.openFile, into the temp folder that Engine.Terminate deletes, and reused while
 * it is there.
 */
public class ExtractedFilesManager {

	private static ExtractedFilesManager mInstance = new ExtractedFilesManager();
	private final HashMap<String, String> mFiles = new HashMap<String, String>();

	public static ExtractedFilesManager getInstance() {
		return mInstance;
	}

	private ExtractedFilesManager() {
	}

	public synchronized String getFile(String fileName) throws IOException {
		String path = mFiles.get(fileName);
		if (path != null && new File(path).isFile())
			return path;

		InputStream in = EngineActivity.openFile(fileName);
		if (in == null)
			throw new FileNotFoundException(fileName);

		File out = new File(EngineActivity.getTmpFolder(), fileName.replace('/', '_'));
		out.getParentFile().mkdirs();
		Log.v("engine", "extract " + fileName + " to " + out.getPath());
		try {
			FileOutputStream fout = new FileOutputStream(out);
			try {
				byte[] data = new byte[EngineActivity.BUFFER_SIZE];
				int x;
				while ((x = in.read(data)) >= 0)
					fout.write(data, 0, x);
			} finally {
				fout.close();
			}
		} finally {
			in.close();
		}

		path = out.getPath();
		mFiles.put(fileName, path);
		return path;
	}
}
