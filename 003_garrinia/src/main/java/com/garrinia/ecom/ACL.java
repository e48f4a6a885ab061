/*
 * Holds an access list of named groups, each with its own allowed and disallowed action names and,
 * per user, a further set of allowed actions; action sets are maps whose keys are the actions and
 * whose values are empty strings. An ACL is built either empty and editable from an id, or from an
 * "acl" XML element (directly or read from a file), in which case the immutable attribute decides
 * whether the mutators work. Queries go from actionAllowed to the named Group, which checks its
 * disallows, then its allows, then the user's own allows. getAsJDOMElement writes the same element
 * layout back out.
 */
package com.garrinia.ecom;

import com.garrinia.xml.JDOMUtils;
import com.garrinia.xml.JDOMXmlOutputter;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.jdom.Element;
import org.jdom.JDOMException;

/**
 *  <p>
 *  This class implements a basic Access Control List.
 *  </p>
 *  <p>
 *  Given a list of operations (which can be anything, but most 
 *  naturally are operations such as delete, or write or whatever else might 
 *  make sense) a simple list of Group->Users->Operations is created that
 *  defines which users are to be allowed or denied which operations specifically.
 * </p>
 * <p>
 * Each Group defines what operations are to be allowed and denied for all 
 * users in the group, and then the users in a group specifically lists what
 * operations they are specifically allowed to do.
 * </p>
 * <p>
 * First-off, a group is checked to see if an operation is "disallowed" by the 
 * group itself.  If it is, the user isn't allowed to perform the operation.
 * 
 * Otherwise, if the operation is marked as being allowed by the group, then 
 * the user is allowed to perform that operation.
 * 
 * If the operation is not specifically allowed by the group, then the user the
 * operation is being tried by is checked to see if that user specifically allows
 * the operation.  If so it is.
 * </p>
 */
public class ACL implements JDOMXmlOutputter
{

    /**
     * Element and attribute names shared by the parsing constructors and the getAsJDOMElement
     * methods, so output can be parsed again by the same code.
     */
    public class XMLConstants{
        public final static String  root             = "acl";
        public final static String  group            = "group";
        public final static String  users            = "users";
        public final static String  id               = "id";
        public final static String  allows           = "allows";
        public final static String  disallows        = "disallows";
        public final static String  user             = "user";
        public final static String  immutable        = "immutable";
        public final static String  value            = "value";
    }


    /**
     * Group id to Group; keys are unique because parsing rejects repeated ids and the add methods
     * reuse an existing entry.
     */
    private Map groups = new HashMap();
    /**
     * Starts true; only the String constructor clears it, and the Element constructor sets it from
     * the XML attribute.
     */
    private boolean immutable = true;
    private String id = null;


    public ACL(String id){
        this.id = id;
        immutable = false;
    }

    public ACL(File file, String zipExtension) throws JDOMException, IOException{
        this(JDOMUtils.getFileAsElement(file, zipExtension));
    }


    /**
     * Each group element is parsed into a Group, which also parses its nested users; two groups
     * with the same id, e.g. two <group id="admin"> elements, abort parsing with a JDOMException
     * naming the element path.
     */
    public ACL(Element root) throws JDOMException{
        JDOMUtils.checkName(root, XMLConstants.root, true);
        this.immutable = JDOMUtils.getAttributeValueAsBoolean(root, XMLConstants.immutable, false);
        this.id = JDOMUtils.getAttributeValue(root, XMLConstants.id, false);

        
        List groupEls = JDOMUtils.getChildElements(root, XMLConstants.group, true);
        for(int i = 0; i < groupEls.size(); i++){
            Element el = (Element)groupEls.get(i);
            Group g = new Group(el);
            // This local shadows the id field; the ACL's own id was already set above and is not
            // changed here.
            String id = g.id;
            if(groups.containsKey(id)){
                throw new JDOMException("Found repeated group id: " + id + " (path: " + JDOMUtils.getPath(el)+ ")");
            }
            groups.put(id, g);
        }
    }

    
    public String getID(){
        return this.id;
    }


    public boolean isImmutable(){
        return this.immutable;
    }

    /**
     * Does nothing when the group is unknown, and Group.addActionForUser also does nothing when
     * the user is not yet in that group, so call addUser first.
     */
    public void addActionForUser(String group, String user, String action) throws IllegalStateException{
        if(isImmutable()){
            throw new IllegalStateException("ACL is immutable.");
        }

        Group g = (Group)groups.get(group);
        if(g != null){
            g.addActionForUser(user, action);
        }
    }

    public void removeActionForUser(String group, String user, String action) throws IllegalStateException{
        if(isImmutable()){
            throw new IllegalStateException("ACL is immutable.");
        }
        Group g = (Group)groups.get(group);
        if(g != null){
            g.removeActionForUser(user, action);
        }
    }


    /**
     * Unlike the per-action methods, this creates the group on demand with empty allow and
     * disallow sets. An existing user has their allowed actions replaced, not merged. The allows
     * list must be non-null because its size is read.
     */
    public void addUser(String group, String user, List allows) throws IllegalStateException{
        if(isImmutable()){
            throw new IllegalStateException("ACL is immutable.");
        }


        Group g = (Group)groups.get(group);
        if(g == null){
            g = new Group(group);
            groups.put(group, g);
        }
        g.addUser(user, allows);
    }

    public void removeUser(String group, String user) throws IllegalStateException{
        if(isImmutable()){
            throw new IllegalStateException("ACL is immutable.");
        }
        Group g = (Group)groups.get(group);
        if(g != null){
            g.removeUser(user);
        }
    }


    /**
     * Replaces both group-level sets wholesale while keeping the group's users; both lists must be
     * non-null.
     */
    public void addGroup(String group, List allows, List disallows) throws IllegalStateException{
        if(isImmutable()){
            throw new IllegalStateException("ACL is immutable.");
        }

        Group g = (Group)groups.get(group);
        if(g == null){
            g = new Group(group);
            groups.put(group, g);
        }
        g.setAllows(allows);
        g.setDisallows(disallows);

    }

    /**
     * An unknown group denies every action, whatever the user.
     */
    public boolean actionAllowed(String group, String user, String action){
        Group g = (Group)groups.get(group);
        if(g != null){
            return g.allows(user, action);
        }else{
            return false;
        }
    }


    /**
     * Groups are written in HashMap iteration order, not insertion order; immutable is always
     * written, the id only when set.
     */
    public Element getAsJDOMElement(){
        Element root = new Element(XMLConstants.root);
        if(this.id != null){
            root.setAttribute(XMLConstants.id, this.id);
        }
        root.setAttribute(XMLConstants.immutable, String.valueOf(immutable));

        Iterator iter = groups.keySet().iterator();
        while(iter.hasNext()){
            String id = (String)iter.next();
            Group g = (Group)groups.get(id);
            root.addContent(g.getAsJDOMElement());
        }
        return root;
    }

    /**
     * Collects action names into map's keys from two sources, and both may be present: a
     * comma-separated attribute and a child element holding value children. For example,
     * allows="read,write" plus <allows><value>delete</value></allows> yields read, write and
     * delete. StringTokenizer skips empty tokens, so "read,,write" gives two names, but it does
     * not trim, so "read, write" gives "read" and " write".
     */
    private static void getValues(Element el, String name, Map map)throws JDOMException{
        if(el.getAttribute(name) != null){
            StringTokenizer t = new StringTokenizer(JDOMUtils.getAttributeValue(el, name), ",");
            while(t.hasMoreTokens()){
                map.put(t.nextToken(), "");
            }
        }
        if(el.getChild(name) != null){
            List vals = JDOMUtils.getChildElementContentSet(el, name, XMLConstants.value, true);
            for(int i = 0; i < vals.size(); i++){
                map.put(vals.get(i),"");
            }
        }

    }

    /**
     * One user's id and the actions granted to that user on top of the group's allows.
     */
    private class User implements JDOMXmlOutputter
    {
        private Map allows = new HashMap();
        private String id = "";


        public User(String id, List allows){
            this.id = id;
            setAllows(allows);
        }

        public User(Element root) throws JDOMException{
            JDOMUtils.checkName(root, XMLConstants.user, true);
            this.id = JDOMUtils.getAttributeValue(root,XMLConstants.id);

            // Repeated names in the input collapse into one map key.
            ACL.getValues(root, XMLConstants.allows, allows);


        }

        /**
         * Always writes allowed actions as value children, never as the comma attribute, and omits
         * the allows element when the set is empty.
         */
        public Element getAsJDOMElement(){
            Element root = new Element(XMLConstants.user);
            root.setAttribute(XMLConstants.id, id);

            if(this.allows.size() > 0){
                Element allows = new Element(XMLConstants.allows);
                root.addContent(allows);

                Iterator iter = this.allows.keySet().iterator();
                while(iter.hasNext()){
                    Element e = new Element(XMLConstants.value);
                    allows.addContent(e);
                    e.addContent((String)iter.next());
                }
            }

            return root;

        }


        /**
         * Clears before copying, so the result is exactly the given list; each element is cast to
         * String, so a non-String element throws ClassCastException.
         */
        public void setAllows(List allows){
            this.allows.clear();
            for(int i = 0; i < allows.size(); i++){
                this.allows.put((String)allows.get(i), "");
            }
        }

        public void removeAction(String action){
            this.allows.remove(action);
        }

        public void addAction(String action){
            allows.put(action, "");
         }


        public boolean allows(String val){
            return allows.containsKey(val);
        }
    }

    /**
     * One group: its allowed and disallowed actions and its users keyed by user id.
     */
    private class Group implements JDOMXmlOutputter
    {
        private Map allows = new HashMap();
        private Map disallows = new HashMap();
        private Map users = new HashMap();
        private String id = "";


        public Group(String id){
            this.id = id;
        }

        public Group(Element root) throws JDOMException{
            this.id = JDOMUtils.getAttributeValue(root,XMLConstants.id);

            ACL.getValues(root, XMLConstants.allows, allows);
            ACL.getValues(root, XMLConstants.disallows, disallows);

            // Users are read only from a users child holding user elements; a repeated user id
            // within one group throws, while the same id in different groups is kept separately.
            if(root.getChild(XMLConstants.users) != null){
                List userEls = JDOMUtils.getChildElementSet(root, XMLConstants.users, XMLConstants.user, true);
                for(int j = 0; j < userEls.size(); j++){
                    Element uEl = (Element)userEls.get(j);
                    User u = new User(uEl);
                    String uid = u.id;
                    if(users.containsKey(uid)){
                        throw new JDOMException("Found repeated user id: " + uid + " for group: " + id + " (path: " + JDOMUtils.getPath(uEl) + ")");
                    }
                    users.put(uid, u);
                }
            }
        }

        public Element getAsJDOMElement(){
            Element root = new Element(XMLConstants.group);
            root.setAttribute(XMLConstants.id, id);

            if(this.allows.size() > 0){
                Element allows = new Element(XMLConstants.allows);
                root.addContent(allows);

                Iterator iter = this.allows.keySet().iterator();
                while(iter.hasNext()){
                    Element e = new Element(XMLConstants.value);
                    allows.addContent(e);
                    e.addContent((String)iter.next());
                }
            }

            if(this.disallows.size() > 0){
                Element disallows = new Element(XMLConstants.disallows);
                root.addContent(disallows);

                Iterator iter = this.disallows.keySet().iterator();
                while(iter.hasNext()){
                    Element e = new Element(XMLConstants.value);
                    disallows.addContent(e);
                    e.addContent((String)iter.next());
                }
            }

            // Each user is written as its own user element inside a single users element, matching
            // what the constructor reads.
            if(this.users.size() > 0){
                Element users = new Element(XMLConstants.users);
                root.addContent(users);

                Iterator iter = this.users.keySet().iterator();
                while(iter.hasNext()){
                    User u = (User)this.users.get(iter.next());
                    users.addContent(u.getAsJDOMElement());
                 }
            }

            return root;

        }

        public void removeUser(String user){
            users.remove(user);
        }
        /**
         * Adds a new user or replaces an existing user's allowed actions.
         */
        public void addUser(String user, List allows){
            User u = (User)users.get(user);
            if(u == null){
                u = new User(user, allows);
                users.put(user, u);
            }else{
                u.setAllows(allows);
            }
        }

        public void addActionForUser(String user, String action){
            User u = (User)users.get(user);
            if(u != null){
                u.addAction(action);
            }
        }

        public void removeActionForUser(String user, String action){
            User u = (User)users.get(user);
            if(u != null){
                u.removeAction(action);
            }
        }


        public void setAllows(List allows){
            this.allows.clear();
            for(int i = 0; i < allows.size(); i++){
                this.allows.put((String)allows.get(i), "");
            }
        }

        public void setDisallows(List disallows){
            this.disallows.clear();
            for(int i = 0; i < disallows.size(); i++){
                this.disallows.put((String)disallows.get(i), "");
            }
        }

        /**
         * Disallows win over everything, then a group allow grants the action to any user, even
         * one not in the group. For example, with allows {read}, disallows {delete} and user bob
         * allowing {delete, write}: bob/delete is false, anyone/read is true, bob/write is true,
         * and alice/write is false because alice has no entry.
         */
        public boolean allows(String user, String val){
            if(disallows.containsKey(val)){
                return false;
            }else if(allows.containsKey(val)){
                return true;
            }else{
                 User u = (User)users.get(user);
                if(u == null)return false;
                return u.allows(val);
            }
         }
    }
}
