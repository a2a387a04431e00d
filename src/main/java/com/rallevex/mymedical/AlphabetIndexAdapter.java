package com.rallevex.mymedical;

import android.content.Context;
import android.util.SparseIntArray;
import android.widget.ArrayAdapter;
import android.widget.SectionIndexer;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class AlphabetIndexAdapter extends ArrayAdapter<String>
    implements SectionIndexer {

  private String[] items;
  private String[] sections;
  private SparseIntArray sectionStarts;
  private int frozenRowCount;
  
  public AlphabetIndexAdapter(Context context, String[] objects) {
    super(context, android.R.layout.simple_list_item_1, objects);
    items = objects;
  }
  
  public void setFrozenRowCount (int numberOfElements) {
    // clamped to the item count; the cached sections are dropped so they are rebuilt on the next
    // request
    frozenRowCount = Math.min(numberOfElements, items.length);
    sections = null;
    sectionStarts = null;
  }
  
  @Override
  public Object[] getSections() {
    
    if (sections == null) {

      // maintain the mapping
      sectionStarts = new SparseIntArray();

      // construct the list of sections
      List<String> sectionList = new ArrayList<String>();
      int index = 0;

      // add an additional marker, if there are frozen items in the list
      String lastText = null;
      // all frozen rows share one "." section starting at row 0; the last frozen item seeds the
      // comparison, so a first unfrozen item with the same initial gets no section of its own
      if (frozenRowCount > 0) {
        lastText = items[frozenRowCount-1];
        sectionList.add(".");
        sectionStarts.put(index++, 0);
      }

      // start a new section wherever the first letter changes
      for (int i = frozenRowCount; i < items.length; i++) {
        String text = items[i];
        // null and empty items never start a section
        if (text == null || text.length() == 0) {
          continue;
        }
        // initials are compared case-insensitively and the label is upper-cased in the default
        // locale; for example "apple", "Avocado", "banana" give A at 0 and B at 2
        if (lastText == null || (lastText.length() > 0 && 
            !lastText.substring(0, 1).equalsIgnoreCase(text.substring(0, 1)))) {
          sectionList.add(text.substring(0, 1).toUpperCase(Locale.getDefault()));
          sectionStarts.put(index++, i);
          lastText = text;
        }
      }

      // save the sections in an array
      sections = sectionList.toArray(new String[0]);

    }

    return sections;
    
  }
  
  @Override
  public int getPositionForSection(int section) {
    // getSections must run first, since the map is null until then; an unknown section maps to 0
    return sectionStarts.get(section);
  }

  @Override
  public int getSectionForPosition(int position) {
    int index = 0;
    int inRange = sectionStarts.size();
    int rowStart;
    for (int i = 0; i < inRange; i++) {
      rowStart = sectionStarts.valueAt(i);
      // returns the last section starting at or before the position, or 0 if none does
      if (rowStart > position) {
        break;
      }
      index = sectionStarts.keyAt(i);
    }
    return index;
  }
  
}
