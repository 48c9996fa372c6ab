/*
 * Builds one text annotation from an XMI DOM element, reading its id, start offset and length, and
 * deriving its kind from the nearest ancestor element that is not "subtypes". The kind picks the
 * highlight colour in getColor and the side-panel icon in getIcon. Icons are looked up by Type
 * ordinal, so IMAGES must list them in the same order as the Type constants. Equality uses only
 * the span and ordering uses only the start offset, which is how TextEditor removes duplicates and
 * sorts its list.
 */
package eu.gardetro.web.texteditor;

import eu.gardetro.web.Icons;

import java.awt.Color;
import java.awt.Image;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class Annotation implements Comparable<Annotation>
{
   public final String id;
   public final int start, end;
   public final Type type;
   
   
   public Annotation(Node n)
   {
      NamedNodeMap nm = n.getAttributes();
      
      id = nm.getNamedItem("xmi:id").getNodeValue();
      start = Integer.parseInt(nm.getNamedItem("start").getNodeValue());
      // end is computed from start plus length, so start 10 and length 5 give end 15; TextEditor
      // uses this pair directly as the highlight range.
      end = start + Integer.parseInt(nm.getNamedItem("length").getNodeValue());
      
      n = n.getParentNode();
      
      // Nested subtypes are skipped, so actors > subtypes > subtypes > annotation still resolves
      // to ACTOR.
      while (n.getNodeName().equals("subtypes"))
         n = n.getParentNode();
      
      String s = n.getNodeName();
      
      if (s.equals("actions"))
         type = Type.ACTION;
      else if (s.equals("actors"))
         type = Type.ACTOR;
      else if (s.equals("attributes"))
         type = Type.ATTRIBUTE;
      else if (s.equals("conditions"))
         type = Type.CONDITION;
      else if (s.equals("enums"))
         type = Type.ENUM;
      else if (s.equals("instances"))
         type = Type.INSTANCE;
      else if (s.equals("literals"))
         type = Type.LITERAL;
      else if (s.equals("objects"))
         type = Type.OBJECT;
      else if (s.equals("relations"))
         type = Type.RELATION;
      else if (s.equals("variables"))
         type = Type.VARIABLE;
      else
      {
         // An unknown container element is kept as PROBLEM rather than failing; this takes the
         // default colour in getColor and the last icon in IMAGES.
         type = Type.PROBLEM;
         System.out.println("Annotation type not found: " + s);
      }
   }
   
   public Color getColor()
   {
      switch (type)
      {
      case ACTION: return new Color(0xf9de27);
      case ACTOR: return new Color(0xff6565);
      case ATTRIBUTE: return new Color(0x72f96e);
      case CONDITION: return new Color(0xfb7c00);
      case ENUM: return new Color(0xd0cfcf);
      case INSTANCE: return new Color(0x808080);
      case LITERAL: return new Color(0xd0cfdf);
      case OBJECT: return new Color(0x46bddf);
      case RELATION: return new Color(0xa868a1);
      case VARIABLE: return new Color(0xd0cfcf);
      default: return new Color(0x8f8442);
      }
   }
   
   /**
    * Indexing by ordinal works only while IMAGES has one entry per Type, in declaration order.
    */
   public Image getIcon() { return IMAGES[type.ordinal()]; }
   
   
   @Override
   public boolean equals(Object o)
   {
      if (o instanceof Annotation)
      {
         Annotation a = (Annotation) o;
         
         // The id and type are not compared, so two annotations over the same span count as equal
         // and TextEditor keeps only the first one it finds.
         if (start == a.start && end == a.end)
            return true;
         
         return false;
      }
      
      return false;
   }
   
   @Override
   public String toString() { return "start="+start+", end="+end; }
   
   /**
    * Only start offsets are compared, so annotations with the same start but different ends
    * compare as equal.
    */
   @Override
   public int compareTo(Annotation a) { return start - a.start; }
   
   
   /**
    * The order of these constants sets the ordinals that getIcon uses to index IMAGES.
    */
   public static enum Type
   {
      ACTION, ACTOR, ATTRIBUTE, CONDITION, ENUM, INSTANCE, LITERAL, OBJECT,
      RELATION, VARIABLE, PROBLEM;
   }
   
   
   /**
    * Loaded once when the class initialises and scaled to 20x20 so that each icon fits the 20 px
    * SidePanel column.
    */
   private static final Image[] IMAGES = {
         Icons.getImage("32/Action").getScaledInstance(20, 20, Image.SCALE_SMOOTH),
         Icons.getImage("32/Actor").getScaledInstance(20, 20, Image.SCALE_SMOOTH),
         Icons.getImage("32/Attribute").getScaledInstance(20, 20, Image.SCALE_SMOOTH),
         Icons.getImage("32/Condition").getScaledInstance(20, 20, Image.SCALE_SMOOTH),
         Icons.getImage("32/Enum").getScaledInstance(20, 20, Image.SCALE_SMOOTH),
         Icons.getImage("32/Instance").getScaledInstance(20, 20, Image.SCALE_SMOOTH),
         Icons.getImage("32/Literal").getScaledInstance(20, 20, Image.SCALE_SMOOTH),
         Icons.getImage("32/Object").getScaledInstance(20, 20, Image.SCALE_SMOOTH),
         Icons.getImage("32/Relation").getScaledInstance(20, 20, Image.SCALE_SMOOTH),
         Icons.getImage("32/Variable").getScaledInstance(20, 20, Image.SCALE_SMOOTH),
         Icons.getImage("32/Problem").getScaledInstance(20, 20, Image.SCALE_SMOOTH)};
}
