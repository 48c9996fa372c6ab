/*
 * Draws one icon per annotation in a 20 px column beside the TextEditor. recalculate word-wraps
 * the editor's text to estimate the editor's own line breaks, maps each annotation highlight to a
 * vertical pixel position, and returns the content height. The positions are handed to paint on
 * the Swing event thread. Icon i is drawn at position i, which relies on the editor's highlight i
 * belonging to annotation i.
 */
package eu.gardetro.web.texteditor;

import java.awt.Dimension;
import java.awt.Graphics;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.text.Highlighter;

public class SidePanel extends JPanel
{
   private static final long serialVersionUID = 1L;
   
   private int[] symbols = new int[0];
   private TextEditor textEditor;
   
   
   public SidePanel(TextEditor te)
   {
      textEditor = te;
      setMaximumSize(new Dimension(20, Integer.MAX_VALUE));
      setMinimumSize(new Dimension(20, 1));
   }
   
   /**
    * The wrap width is width/8 characters, assuming about 8 px per character, so width 400 allows
    * 50 characters per line.
    */
   public int recalculate(int width)
   {
      List<Integer> newlines = new ArrayList<Integer>();
      List<Character> chars = format(textEditor.getText().toCharArray(), width/8, newlines);
      
      if (newlines.isEmpty())
         newlines.add(chars.size());
      
      // The annotations' highlights come first; a selection's highlight follows them.
      Highlighter.Highlight[] hls = textEditor.getHighlighter().getHighlights();
      // Only the first getAnnotationCount highlights are read, so a selection highlight after them
      // is ignored.
      final int[] y = new int[textEditor.getAnnotationCount()];
      Highlighter.Highlight hl;
      
      for (int i = 0; i < y.length; i++)
      {
         hl = hls[i];
         y[i] = (int) (16.0 + 17.0 * getLinePosition(chars, hl.getStartOffset(), hl.getEndOffset(), newlines));
      }
      
      // symbols is replaced on the event thread, where paint reads it.
      SwingUtilities.invokeLater(new Runnable()
      {
         @Override
         public void run()
         {
            symbols = y;
         }
      });
      int lines = 1;
      
      for (int i = 0; i < chars.size(); i++)
         if (chars.get(i) == '\n')
            lines++;
      
      // The height is 18 px per wrapped line; TextPanel uses it as the panel's height.
      return lines*18;
   }
   
   private double getLinePosition(List<Character> chars, int start, int end, List<Integer> newlines)
   {
      int startBreaks = 0;
      int newlinePos = 0;
      
      for (int i = 0; i < start; i++)
      {
         if (newlinePos < newlines.size() && i == newlines.get(newlinePos))
         {
            start++;
            newlinePos++;
         }
         
         if (chars.get(i) == '\n')
            startBreaks++;
      }
      
      // Line breaks are counted from start onwards on top of those before start, so endBreaks is
      // the line number at end.
      int endBreaks = startBreaks;
      
      for (int i = start; i < end; i++)
      {
         if (newlinePos < newlines.size() && i == newlines.get(newlinePos))
         {
            end++;
            newlinePos++;
         }
         
         if (chars.get(i) == '\n')
            endBreaks++;
      }
      
      return (double) (startBreaks + endBreaks) / 2;
   }
   
   /**
    * Word wrap: when a line reaches max characters, '\n' is put before the current word and its
    * index is recorded in newlines. cur then restarts at the word's length plus the character
    * just added.
    */
   private List<Character> format(char[] array, int max, List<Integer> newlines)
   {
      List<Character> chars = new ArrayList<Character>(array.length + array.length/10);
      char c;
      int cur = 0, word = 0;
      boolean space = false;
      
      for (int i = 0; i < array.length; i++)
      {
         c = array[i];
         
         if (c == '\n')
         {
            chars.add('\n');
            cur = 0;
            word = 0;
         }
         else if (cur >= max)
         {
            // pos is where the current word begins, so the break goes in front of the whole word
            // rather than splitting it.
            int pos = chars.size() - word;
            
            chars.add(pos, '\n');
            newlines.add(pos);
            chars.add(c);
            cur = word + 1;
            word = 0;
         }
         else
         {
            chars.add(c);
            cur++;
            
            // The first non-space after a space starts a new word of length 1; spaces add to the
            // word that precedes them.
            if (space && c != ' ')
            {
               word = 1;
               space = false;
            }
            else if (c == ' ')
            {
               space = true;
               word++;
            }
            else
               word++;
         }
      }
      
      return chars;
   }
   
   @Override
   public void paint(Graphics g)
   {
      super.paint(g);
      for (int i = 0; i < symbols.length; i++)
         g.drawImage(textEditor.getAnnotation(i).getIcon(), 0, symbols[i] - 15, null);
   }
}
