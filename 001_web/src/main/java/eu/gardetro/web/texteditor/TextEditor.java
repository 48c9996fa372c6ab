/*
 * Shows a document's text read-only and highlights its annotations. These are gathered from every
 * TREE file by collecting elements whose xmi:type contains "Txt" and whose uri matches this
 * document's path below "documents/". The annotations are sorted by start offset and then get one
 * coloured highlight each, in order, so annotation i and highlight i stay aligned. Both the click
 * handler and SidePanel depend on this alignment. Clicking inside a highlight opens that
 * annotation's id in the tree view.
 */
package eu.gardetro.web.texteditor;

import eu.gardetro.web.WebInterface;
import eu.gardetro.web.filebrowser.FileBrowser;

import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.swing.JTextPane;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultHighlighter;
import javax.swing.text.Highlighter;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class TextEditor extends JTextPane
{
   private static final long serialVersionUID = 2629033210693360310L;
   
   private String text;
   private List<Annotation> annotations = new ArrayList<Annotation>();
   
   
   public TextEditor(final WebInterface wi, URI uri)
   {
      text = wi.documentManager.openText(uri);
      setEditable(false);
      setContentType("text/plain");
      setFont(new Font("Courier New", Font.PLAIN, 14));
      setText(text);
      
      List<URI> uris = wi.fileBrowser.getFilesOfType(FileBrowser.FileType.TREE);
      // The offset 10 is the length of "documents/", so a path /x/documents/a/b.txt gives a/b.txt,
      // which is compared with each annotation's uri attribute.
      final String file = uri.getPath().substring(uri.getPath().indexOf("documents/") + 10);
      
      for (URI u : uris)
         getAnnotationsFor(file, wi.documentManager.openDocument(u).getChildNodes());
      
      // Sorting before highlighting makes the highlights follow start order, which SidePanel also
      // relies on.
      Collections.sort(annotations);
      Highlighter hl = getHighlighter();
      
      for (Iterator<Annotation> it = annotations.iterator(); it.hasNext();)
      {
         Annotation a = it.next();
         // An annotation outside the text is logged and dropped, so annotation i keeps highlight i.
         try { hl.addHighlight(a.start, a.end, new DefaultHighlighter.DefaultHighlightPainter(a.getColor())); }
         catch (BadLocationException e) { e.printStackTrace(); it.remove(); }
      }
      addMouseListener(new MouseAdapter()
      {
         @Override
         public void mouseClicked(MouseEvent event)
         {
            int pos = getCaretPosition();
            Highlighter.Highlight[] hls = getHighlighter().getHighlights();
            Highlighter.Highlight hl; 
            
            // The first matching highlight wins, and both ends are inclusive, so a caret just
            // after an annotation still selects it.
            for (int i = 0; i < annotations.size(); i++)
            {
               hl = hls[i];
               
               if (pos >= hl.getStartOffset() && pos <= hl.getEndOffset())
               {
                  wi.setFullView(false);
                  wi.getTree().open(annotations.get(i).id);
                  
                  return;
               }
            }
         }
      });
   }
   
   /**
    * Searches depth-first through the whole subtree, including the children of matching elements.
    * Duplicates are skipped by span through Annotation.equals, so the first file and node found
    * keep their id.
    */
   private void getAnnotationsFor(String file, NodeList nodeList)
   {
      Node node;
      
      for (int i = 0; i < nodeList.getLength(); i++)
      {
         node = nodeList.item(i);
         
         if (node.getNodeName().equalsIgnoreCase("annotations"))
         {            
            NamedNodeMap nm = node.getAttributes();
            
            if (nm.getNamedItem("xmi:type").getNodeValue().contains("Txt") && nm.getNamedItem("uri").getNodeValue().equalsIgnoreCase(file))
            {
               Annotation a = new Annotation(node);
               
               if (!annotations.contains(a))
                  annotations.add(a);
            }
         }
         
         if (node.hasChildNodes())
            getAnnotationsFor(file, node.getChildNodes());
      }
   }
   
   public Annotation getAnnotation(int i) { return annotations.get(i); }
   
   public int getAnnotationCount() { return annotations.size(); }
   
   /**
    * Returns the string loaded at construction instead of the pane's document content; SidePanel
    * wraps this string.
    */
   @Override
   public String getText() { return text; }
}
