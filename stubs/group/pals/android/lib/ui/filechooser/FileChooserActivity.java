/*
 * Stand-in for the file-chooser library's FileChooserActivity, which no registry serves.
 * A small working chooser: it lists the files under external storage whose names match the
 * regex extra h and returns the one picked as a List<File> in extra n. In save mode (extra l)
 * it offers the file named by extra m instead. Extras g and j are accepted and ignored.
 */
package group.pals.android.lib.ui.filechooser;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class FileChooserActivity extends ListActivity {
	public static final String g = "filechooser.multi_selection";
	public static final String h = "filechooser.filename_regex";
	public static final String j = "filechooser.display_hidden";
	public static final String l = "filechooser.save_dialog";
	public static final String m = "filechooser.default_filename";
	public static final String n = "filechooser.results";

	private final ArrayList<File> files = new ArrayList<File>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final File root = Environment.getExternalStorageDirectory();
		final Intent intent = getIntent();
		if (intent.getBooleanExtra(l, false)) {
			files.add(new File(root, intent.getStringExtra(m)));
		} else {
			final String regex = intent.getStringExtra(h);
			collect(root, regex == null ? null : Pattern.compile(regex));
		}
		final List<String> names = new ArrayList<String>();
		for (File file : files) {
			names.add(file.getPath());
		}
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
	}

	private void collect(File dir, Pattern pattern) {
		final File[] children = dir.listFiles();
		if (children == null) {
			return;
		}
		for (File child : children) {
			if (child.isDirectory()) {
				collect(child, pattern);
			} else if (pattern == null || pattern.matcher(child.getName()).matches()) {
				files.add(child);
			}
		}
	}

	@Override
	protected void onListItemClick(ListView list, View view, int position, long id) {
		final ArrayList<File> result = new ArrayList<File>();
		result.add(files.get(position));
		setResult(RESULT_OK, new Intent().putExtra(n, result));
		finish();
	}
}
