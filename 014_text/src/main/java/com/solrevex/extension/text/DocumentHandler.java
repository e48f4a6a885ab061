/*
 * Provides the single JSON storage handler for Document objects, telling the inherited JSON logic
 * which entry class, file suffix and object class to use; initPlugin registers it for SaaS.
 */
package com.solrevex.extension.text;

import com.solrevex.operator.text.Document;
import com.solrevex.operator.text.JsonDocumentEntry;
import com.solrevex.repository.versioned.JsonStorableIOObjectHandler;

/**
 * Handler for {@link Document}s, which stores them as JSON.
 */
public final class DocumentHandler extends JsonStorableIOObjectHandler<Document, JsonDocumentEntry> {

	static final DocumentHandler INSTANCE = new DocumentHandler();

	private DocumentHandler() {
	}

	@Override
	public Class<JsonDocumentEntry> getEntryType() {
		return JsonDocumentEntry.class;
	}

	@Override
	public String getSuffix() {
		return "rmdoc";
	}

	@Override
	public Class<Document> getIOOClass() {
		return Document.class;
	}

}
