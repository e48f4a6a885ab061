/*
 * Turns an HTML string into an HTMLTreeNode tree. A SAXBuilder driven by the TagSoup parser builds
 * a JDOM document, and getElements walks it recursively below a root node labelled "start". Each
 * element becomes a node labelled with its tag name, carrying its attribute names and values and
 * its lowercased, trimmed text. Each attribute also becomes a child node whose single child holds
 * the value.
 */
package com.solrevex.operator.struct.tree.html;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.List;

import org.jdom.input.SAXBuilder;

public class HTMLTreeParser {

	public HTMLTreeParser() {
	}
	
	public HTMLTreeNode parseHTML(String s) throws Exception {
		StringReader frInHtml = new StringReader(s);
		BufferedReader brInHtml = new BufferedReader(frInHtml);
		// TagSoup is loaded by class name, so it must be on the classpath; it accepts HTML that is
		// not well-formed XML.
		SAXBuilder saxBuilder = new SAXBuilder( "org.ccil.cowan.tagsoup.Parser" );
		org.jdom.Document jdomDocument = saxBuilder.build( brInHtml );
		org.jdom.Element root =  jdomDocument.getRootElement();
		HTMLTreeNode node = new HTMLTreeNode();
		node.setLabel("start");
		// The JDOM root element gets no node of its own; its children and attributes go directly
		// under "start".
		node = getElements(root, node);
		return node;
	}
	
	@SuppressWarnings("unchecked")
	private HTMLTreeNode getElements(org.jdom.Element e, HTMLTreeNode node) throws Exception {

		List children = e.getChildren();
		if(children != null){
			for(Object o : children) {
				if(o instanceof org.jdom.Element) {
					org.jdom.Element e2 = (org.jdom.Element)o;
					HTMLTreeNode n2 = new HTMLTreeNode();
					n2.setLabel(e2.getName());
					//assuming that attributes are correct
					List l = e2.getAttributes();
					// These arrays run in parallel: index c holds the attribute name in atts and
					// its value in attValues, in JDOM attribute order.
					String[] atts = new String[l.size()];
					String[] attValues = new String[l.size()];
					int c = 0;
					for(Object o2 : l) {
						org.jdom.Attribute e3 = (org.jdom.Attribute)o2;
						atts[c] = e3.getName();
						attValues[c] = e3.getValue();
						c++;
					}
					n2.setAtts(atts);
					n2.setAttValues(attValues);
					//storing the lowercased, trimmed text of the element
						HTMLTreeNode textNode = new HTMLTreeNode();
						textNode.setLabel(e2.getText());
						textNode.setLabel( textNode.getLabel().toLowerCase() );
						textNode.setLabel( textNode.getLabel().trim() );
						n2.setText(textNode.getLabel());
					
					// The recursion fills n2 with its child elements and attribute nodes before n2
					// is attached to its parent.
					n2 = getElements(e2, n2);
					node.addChild(n2);
				}
				else if(o instanceof org.jdom.Text) {
					throw new Exception("Text found " + toString());
				}
				else {
					throw new Exception("Something bad found " + toString());
				}
			
			}
		}

		@SuppressWarnings("unchecked") 
		List l = e.getAttributes();
		// Attribute nodes are added after all element children, so element nodes come first, then
		// one name node per attribute.
		for(Object o : l) {
			org.jdom.Attribute a = (org.jdom.Attribute)o;
			HTMLTreeNode tempNode = new HTMLTreeNode();
			tempNode.setLabel(a.getName());
			HTMLTreeNode tempValue = new HTMLTreeNode();
			tempValue.setLabel(a.getValue());
			tempNode.addChild(tempValue);
			node.addChild(tempNode);
		}
		return node;
	}
	
	private String toString(HTMLTreeNode n, int depth, String s) {
		
		StringBuilder sb = new StringBuilder(s);
		
		List l = n.children();
		if(l != null){		
			for(Object n2 : l) {
				HTMLTreeNode n3 = (HTMLTreeNode)n2;
				// Each child gives one line "Depth d: label" followed by its subtree at depth + 1,
				// so the result lists the tree depth first.
				sb.append("Depth " + depth + ": " + n3.getLabel() + System.getProperty("line.separator") );
				sb = new StringBuilder(toString(n3, depth + 1, sb.toString()));
			}
		}
		
		return sb.toString();
		
	}


}
