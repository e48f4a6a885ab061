/*
 * Provides the single JSON storage handler for WordList objects, giving the inherited JSON logic
 * its entry class, file suffix and object class; initPlugin registers it for SaaS, next to the
 * Document handler.
 */
package com.solrevex.extension.text;

import com.solrevex.operator.text.JsonWordListEntry;
import com.solrevex.operator.text.WordList;
import com.solrevex.repository.versioned.JsonStorableIOObjectHandler;

/**
 * Handler for {@link WordList}s, which stores them as JSON.
 */
public final class WordListHandler extends JsonStorableIOObjectHandler<WordList, JsonWordListEntry> {

	static final WordListHandler INSTANCE = new WordListHandler();

	private WordListHandler() {
	}

	@Override
	public Class<JsonWordListEntry> getEntryType() {
		return JsonWordListEntry.class;
	}

	@Override
	public String getSuffix() {
		return "rmwordlist";
	}

	@Override
	public Class<WordList> getIOOClass() {
		return WordList.class;
	}

}
