/*
 * Checks that the document manager, built without a frame, parses each model file once and hands
 * back the same DOM however the file is named. It also checks that the id helpers answer a null
 * attribute, an unknown id or a node without a type prefix with empty text, nothing or the id
 * itself.
 */
package eu.gardetro.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URI;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DocumentManagerTest {

	private final DocumentManager manager = new DocumentManager(new WebInterface(Sample.PATH, "alice", null));

	private static void assertNoWhitespace(NodeList nodes) {
		for (int i = 0; i < nodes.getLength(); i++) {
			assertEquals(Node.ELEMENT_NODE, nodes.item(i).getNodeType());
			assertNoWhitespace(nodes.item(i).getChildNodes());
		}
	}

	@Test
	public void eachFileIsParsedOnceWhateverItsUriAndWithoutWhitespace() {
		Document doc = manager.openDocument(URI.create("sample/library.ccd"));
		File file = new File("sample/library.ccd").getAbsoluteFile();
		// assertSame demands the identical Document instance for a relative path, an absolute path
		// string and a file URI, not merely an equal parse.
		assertSame(doc, manager.openDocument(URI.create(file.getPath())));
		assertSame(doc, manager.openDocument(file.toURI()));
		assertSame(doc.getFirstChild(), manager.getRootByRelativePath("library.ccd"));
		assertNoWhitespace(doc.getChildNodes());
		assertTrue(manager.openText(URI.create("sample/documents/library.txt")).startsWith("A member borrows"));
		// loadDocument returns null when loading succeeds and returns the exception when it fails,
		// as the missing folder on the next line shows.
		assertNull(manager.loadDocument(Sample.PATH, "index.xml"));
		assertTrue(manager.loadDocument("missing/", "index.xml") instanceof java.io.FileNotFoundException);
	}

	@Test
	public void unknownIdsAbsentAttributesAndNodesWithoutIdResolveToThemselvesOrNothing() {
		Node root = manager.getRootByRelativePath("library.ccd");
		assertNull(DocumentManager.findNodeById(root, "_gone"));
		assertEquals("", DocumentManager.resolveIds(null, root));
		Node concepts = DocumentManager.findNodeById(root, "var_copy").getAttributes().getNamedItem("concepts");
		// The padding, the doubled space and an id with no element check that resolveIds splits on
		// runs of whitespace and keeps an unresolved id as written, so " obj_book  _gone " gives
		// "Book, _gone".
		concepts.setNodeValue(" obj_book  _gone ");
		assertEquals("Book, _gone", DocumentManager.resolveIds(concepts, root));
		assertEquals("", DocumentManager.getTypePrefix(root));
	}
}
