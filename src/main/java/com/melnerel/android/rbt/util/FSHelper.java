/*
 * Stores the category list as JSON in a private app file and reads it back. saveCategories and
 * loadCategories share the file name "ccats" and the app's default Gson. writeFile and readFile
 * handle the streams. I/O errors go to the package's Log and end either as no write or as a null
 * result.
 */
package com.melnerel.android.rbt.util;

import android.content.Context;

import com.melnerel.android.rbt.App;
import com.melnerel.android.rbt.data.DataHelper.StringParser;
import com.melnerel.android.rbt.data.GsonHelper;
import com.melnerel.android.rbt.data.model.Category;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.List;

public class FSHelper {
	private Context context;
    /**
     * Created on the first getInstance call from the application context, then shared.
     */
    private static FSHelper instance;

    public static FSHelper getInstance() {
        if (instance == null) {
            instance = new FSHelper(App.getAppContext());
        }
        return instance;
    }

    private FSHelper(Context context) {
		this.context = context;
	}

	private void writeFile(String filename, String data) {
		FileOutputStream outputStream = null;
		try {
			// MODE_PRIVATE replaces any earlier contents of the file.
			outputStream = context.openFileOutput(filename, Context.MODE_PRIVATE);
			outputStream.write(data.getBytes(Charset.forName("utf-8")));
		} catch (IOException e) {
			Log.e("FSHelper", "Error while caching categories", e);
		} finally {
			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (Exception e) {
				}
			}
		}
	}

	private String readFile(String filename) {
		String data = null;
        // A null or empty name returns null without touching storage.
        if (filename != null && filename.length() > 0) {
            FileInputStream inputStream = null;
            try {
                inputStream = context.openFileInput(filename);
                StringParser parser = new StringParser();
                data = parser.parse(inputStream);
            } catch (IOException e) {
                Log.e("FSHelper", "Error while getting cached categories", e);
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (Exception ex) {
                    }
                }
            }
        }
		return data;
	}

	public void saveCategories(List<Category> categories) {
		Gson gson = GsonHelper.getDefaultGson();
		String data = gson.toJson(categories);
		writeFile("ccats", data);
	}

	public List<Category> loadCategories() {
		String data = readFile("ccats");
		Gson gson = GsonHelper.getDefaultGson();
		// Gson returns null for null input, so a missing or unreadable file yields null rather
		// than an empty list.
		List<Category> categories = gson.fromJson(data, new TypeToken<List<Category>>(){}.getType());
		return categories;
	}

}
