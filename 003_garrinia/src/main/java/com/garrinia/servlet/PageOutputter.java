package com.garrinia.servlet;

import com.garrinia.properties.Properties;
import com.garrinia.properties.PropertyException;
import com.garrinia.utils.IOUtils;
import com.garrinia.utils.StringUtils;
import com.garrinia.xml.JDOMUtils;
import com.garrinia.xml.Xml2Html;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.jdom.Attribute;
import org.jdom.Element;
import org.jdom.JDOMException;

/**
 * Logic for outputting web pages.  This includes support for
 * 'compression' and 'pretty printing' xml pages, support for
 * override parameters (e.g. go ahead and pretty print this page just this
 * once please), htmlizing xml pages and showing request details.
 */
public class PageOutputter
{
  // Replacement fields to support dynamic content, etc...
  public static final String URI_TAG = "[[URI]]";
  public static final String REMOTE_ADDR_TAG = "[[REMOTE_ADDR]]";
  public static final String PROTOCOL_TAG = "[[PROTOCOL]]";
  public static final String CONTENT_TYPE_TAG = "[[CONTENT_TYPE]]";
  public static final String CONTENT_LENGTH_TAG = "[[CONTENT_LENGTH]]";
  public static final String METHOD_TAG = "[[METHOD]]";
  public static final String PATH_INFO_TAG = "[[PATH_INFO]]";
  public static final String NAME_TAG = "[[NAME]]";
  public static final String VALUE_TAG = "[[VALUE]]";
  public static final String DATA_TAG = "[[DATA]]";
  public static final String REMOTE_USER_TAG = "[[REMOTE_USER]]";
  public static final String SESSION_TAG = "[[SESSION]]";
  public static final String REQUEST_HEADERS_TAG = "[[REQ_HEADERS]]";
  public static final String PARAMETERS_TAG = "[[PARAMETERS]]";
  public static final String COOKIES_TAG = "[[COOKIES]]";
  public static final String RESPONSE_HEADERS_TAG = "[[REQ_HEADERS]]";
  public static final String RESPONSE_CONTENT_TYPE = "[[RES_CONTENT_TYPE]]";
  public static final String CONTENT_TAG = "[[CONTENT]]";
  public static final String ID_TAG = "[[ID]]";
  public static final String CREATE_TIME_TAG = "[[CREATE_TIME]]";
  public static final String EXPIRES_TIME_TAG = "[[EXPIRES_TIME]]";
  public static final String LAST_ACCESS_TIME_TAG = "[[LAST_ACCESS_TIME]]";

  /**
   * Defined XML constants for this file.
   */
  public class XMLConstants
  {
    public static final String root = "outputter";
    public static final String pageType = "pageType";
    public static final String pageDetailsTemplate = "pageDetailsTemplate";
    public static final String file = "file";
    public static final String dataTableTemplate = "dataTableTemplate";
    public static final String dataRowTemplate = "dataRowTemplate";
    public static final String sessionDataTemplate = "sessionDataTemplate";
    public static final String dateFormat = "dateFormat";
  }

  // Default parameter name to 'show page details'
  public static String DEFAULT_SHOW_PAGE_DETAILS_PARAMETER_NAME =
    "_showDetails";

  // Default parameter name used to override default policy
  public static String DEFAULT_OVERRIDE_PARAMETER_NAME =
    "_override";

  // Default parameter name used to htmlize xml pages
  public static String DEFAULT_HTMLIZE_PARAMETER_NAME =
    "_htmlize";

  // Default character set for the pages...
  public static String DEFAULT_CHARSET =
    "iso-8859-1";

  // Defined override parms
  public static final String HTML = "html";
  public static final String PDF = "pdf";
  public static final String COMPRESS = "compress";
  public static final String PRETTIFY = "prettify";
  public static final String LEAVE = "leave";

  // Map that holds the settings for different page output
  private Map settings = new HashMap();

  // Used to format content for pages requested to show details...
  private String dataTableTemplate = null;
  private String dataRowTemplate = null;
  private String pageDetailsTemplate = null;
  private String sessionDataTemplate = null;
  private String sessionDateFormat = null;

  /**
   * Constructor used to load the outputter settings from an xml file.
   */
  public PageOutputter(File file, String zipExtension)
    throws IOException, JDOMException, PropertyException
  {
    // Get the root element
    Element root = JDOMUtils.getFileAsElement(file, zipExtension);

    // Check the name of the root element
    JDOMUtils.checkName(root, XMLConstants.root, true);

    // -----------------------------------------------------------------
    // 1. Get the dataRowTemplate and dataTableTemplate, they are for show
    // page details output...
    // -----------------------------------------------------------------
    dataRowTemplate = JDOMUtils.getChildElementContent(
      root, XMLConstants.dataRowTemplate, false);

    dataTableTemplate = JDOMUtils.getChildElementContent(
      root, XMLConstants.dataTableTemplate, false);

    // -------------------------------------------------------------------
    // 1.b Handle the showPageDetails session template
    // -------------------------------------------------------------------
    Element sdEl = JDOMUtils.getChildElement(
      root, XMLConstants.sessionDataTemplate, false);

    if (sdEl != null)
    {
      sessionDataTemplate = JDOMUtils.getChildElementContent(
        root, XMLConstants.sessionDataTemplate, false);

      sessionDateFormat = JDOMUtils.getAttributeValue(
        sdEl, XMLConstants.dateFormat);
    }

    // ---------------------------------------------------------------------
    // 2. Get the showPageDetails template
    // ---------------------------------------------------------------------
    Element pdtEl = JDOMUtils.getChildElement(
      root, XMLConstants.pageDetailsTemplate, false);

    // show details element can be null
    if (pdtEl != null)
    {
      List content = pdtEl.getContent();

      // Check the content size
      if (content.size() == 0)
      {
        // Should have the content
        throw new JDOMException("Expected element: " +
          JDOMUtils.getPath(pdtEl) +
          " to contain either string content or a: " +
          XMLConstants.file +
          " element pointing to a file within the file system.");
      }

      // Check if the first element is an element instead of a string
      if (content.get(0) instanceof Element)
      {
        // Element should be a file element
        Element fEl = (Element)content.get(0);

        JDOMUtils.checkName(fEl, XMLConstants.file, false);

        File f = new File(JDOMUtils.getChildContent(fEl));

        pageDetailsTemplate = IOUtils.getFile(f);
      }
      else
      {
        pageDetailsTemplate = JDOMUtils.getChildContent(
          pdtEl);
      }
    }

    // ---------------------------------------------------------------------
    // 3. Handle the pageSettings
    // ---------------------------------------------------------------------
    List els = JDOMUtils.getChildElements(root, XMLConstants.pageType, false);

    for (int i = 0; i < els.size(); i++)
    {
      Element el = (Element)els.get(i);

      PageSettings ps = new PageSettings(el, zipExtension);

      // We cannot have two settings with the same id
      if (settings.containsKey(ps.getID()))
      {
        throw new JDOMException("Found repeated page type id: " +
          ps.getID() + " at: " + JDOMUtils.getPath(el));
      }

      settings.put(ps.getID(), ps);
    }

  } // End of constructor

  /**
   * Escapes the supplied text so that it can be placed within html markup.
   */
  private static String escapeMarkup(String s)
  {
    if (s == null) return null;

    StringBuffer b = new StringBuffer(s.length());

    for (int i = 0; i < s.length(); i++)
    {
      char c = s.charAt(i);

      switch (c)
      {
        case '&': b.append("&amp;"); break;
        case '<': b.append("&lt;"); break;
        case '>': b.append("&gt;"); break;
        case '"': b.append("&quot;"); break;
        case '\'': b.append("&#39;"); break;
        default: b.append(c);
      }
    }

    return b.toString();
  }

  /**
   * Generates the content of the page details output.
   *
   * @param params the parameters to use to generate the application content
   * @param response the response object
   */
  private String generatePageDetails(
    Parameters params, HttpServletResponse response, PageSettings settings)
  {
    String t = pageDetailsTemplate;

    HttpServletRequest request = params.getRequest();

    // General information...
    t = StringUtils.replaceString(
      t, PageOutputter.URI_TAG, escapeMarkup(request.getRequestURI()));

    t = StringUtils.replaceString(
      t, PageOutputter.REMOTE_ADDR_TAG, escapeMarkup(request.getRemoteAddr()));

    t = StringUtils.replaceString(
      t, PageOutputter.PROTOCOL_TAG, escapeMarkup(request.getProtocol()));

    String cType = request.getContentType();

    if (cType == null) cType = "No Content Type Specified";

    t = StringUtils.replaceString(
      t, PageOutputter.CONTENT_TYPE_TAG, escapeMarkup(cType));

    t = StringUtils.replaceString(
      t, PageOutputter.CONTENT_LENGTH_TAG,
      String.valueOf(request.getContentLength()));

    t = StringUtils.replaceString(
      t, PageOutputter.METHOD_TAG, escapeMarkup(request.getMethod()));

    String pInfo = request.getPathInfo();
    if (pInfo == null) pInfo = "";

    t = StringUtils.replaceString(
      t, PageOutputter.PATH_INFO_TAG, escapeMarkup(pInfo));

    String rUser = request.getRemoteUser();
    if (rUser == null) rUser = "";

    t = StringUtils.replaceString(
      t, PageOutputter.REMOTE_USER_TAG, escapeMarkup(rUser));

    // Session data...
    HttpSession ses = request.getSession(false);

    String sesData = "No Current Session";

    if (ses != null && sessionDataTemplate != null && sessionDateFormat != null)
    {
      String sT = sessionDataTemplate;

      SimpleDateFormat sd = new SimpleDateFormat(sessionDateFormat);

      sT = StringUtils.replaceString(
        sT, PageOutputter.ID_TAG, escapeMarkup(ses.getId()));

      sT = StringUtils.replaceString(
        sT, PageOutputter.CREATE_TIME_TAG,
        sd.format(new Date(ses.getCreationTime())));

      sT = StringUtils.replaceString(
        sT, PageOutputter.LAST_ACCESS_TIME_TAG,
        sd.format(new Date(ses.getLastAccessedTime())));

      sT = StringUtils.replaceString(
        sT, PageOutputter.EXPIRES_TIME_TAG,
         String.valueOf(ses.getMaxInactiveInterval()));

      sesData = sT;
    }

    t = StringUtils.replaceString(
      t, PageOutputter.SESSION_TAG, sesData);

    // Header information
    Enumeration hEnum = request.getHeaderNames();

    List hNames = new ArrayList();

    while (hEnum.hasMoreElements())
    {
      hNames.add(hEnum.nextElement());
    }

    // Sorting of headers...
    Collections.sort(hNames);

    String rT = dataRowTemplate;
    String dT = dataTableTemplate;

    StringBuffer headers = new StringBuffer();

    for (int i = 0; i < hNames.size(); i++)
    {
      String n = (String)hNames.get(i);

      String v = request.getHeader(n);

      String s = StringUtils.replaceString(
        rT, PageOutputter.NAME_TAG, escapeMarkup(n));

      s = StringUtils.replaceString(
        s, PageOutputter.VALUE_TAG, escapeMarkup(v));

      headers.append(s);
    }

    String d = StringUtils.replaceString(
      dT, PageOutputter.DATA_TAG, headers.toString());

    t = StringUtils.replaceString(
      t, PageOutputter.REQUEST_HEADERS_TAG, d);

    // Add in the parameters....
    String parms = "No parameters";

    if (cType != null)
    {
      Iterator iter = params.iterator();

      List pNames = new ArrayList();

      while (iter.hasNext())
      {
        pNames.add(iter.next());
      }

      // Sorting of parameter names...
      Collections.sort(pNames);

      StringBuffer buf = new StringBuffer();

      for (int i = 0; i < pNames.size(); i++)
      {
        String n = (String)pNames.get(i);

        List vs = params.getParameterValues(n);

        StringBuffer vals = new StringBuffer();

        for (int j = 0; j < vs.size(); j++)
        {
          Object pv = vs.get(j);

          vals.append(pv == null ? null : escapeMarkup(pv.toString()));

          if (j < vs.size() - 1) vals.append("<br />");
        }

        String s = StringUtils.replaceString(
          rT, PageOutputter.NAME_TAG, escapeMarkup(n));

        s = StringUtils.replaceString(
          s, PageOutputter.VALUE_TAG, vals.toString());

        buf.append(s);
      }

      if (buf.length() > 0)
      {
        parms = StringUtils.replaceString(
          dT, PageOutputter.DATA_TAG, buf.toString());
      }
    }

    t = StringUtils.replaceString(
      t, PageOutputter.PARAMETERS_TAG, parms);

    // Add in the cookies...
    Cookie[] cs = request.getCookies();

    String cookies = "No Cookies";

    if (cs != null)
    {
      StringBuffer buf = new StringBuffer();

      for (int i = 0; i < cs.length; i++)
      {
        Cookie c = cs[i];

        String s = StringUtils.replaceString(
          rT, PageOutputter.NAME_TAG, escapeMarkup(c.getName()));

        s = StringUtils.replaceString(
          s, PageOutputter.VALUE_TAG, escapeMarkup(c.getValue()));

        buf.append(s);
      }

      cookies = StringUtils.replaceString(
        dT, PageOutputter.DATA_TAG, buf.toString());
    }

    t = StringUtils.replaceString(
      t, PageOutputter.COOKIES_TAG, cookies);

    return t;
  }

  /**
   * Outputs the text page given the request parameters, the response, page
   * output type and page.
   */
  public void outputTextPage(
    Parameters parms, HttpServletResponse response, String type, String page)
   throws IOException, PageOutputterException
  {
    PageSettings settings = (PageSettings)this.settings.get(type);

    if (settings == null)
    {
      throw new PageOutputterException("No output settings available for type: " +
        type);
    }

    if (pageDetailsTemplate != null &&
        parms.getParameter(settings.getShowPageDetailsParameterName()) != null)
    {
      page = generatePageDetails(parms, response, settings);
    }

    // Handle the headers
    Map headers = settings.getHeaders();

    if (headers != null)
    {
      Iterator iter = headers.keySet().iterator();

      while (iter.hasNext())
      {
        String k = (String)iter.next();

        Object v = headers.get(k);

        // Check if the object is an integer
        if (v instanceof Integer)
        {
          response.setIntHeader(k, ((Integer)v).intValue());
        }

        // Check if the object is a string 
        if (v instanceof String)
        {
          response.setHeader(k, (String)v);
        }

        // Check if the object is a date
        if (v instanceof Date)
        {
          response.setDateHeader(k, ((Date)v).getTime());
        }
      }
    }

    // Set the content type
    String ct = settings.getContentType();

    String cs = settings.getCharSet();

    if (cs != null) ct = ct + "; charset=" + cs;

    response.setContentType(ct);

    // If the page contains an XML page, process accordingly...
    if (settings.isXml())
    {
      // Get the override if available...
      String overridePolicy = parms.getParameter(
        settings.getOverrideParameterName());

      // Set the policy to the default policy for this page type
      String policy = settings.getDefaultOutputPolicy();

      // override the policy if an override parameter is available...
      if (overridePolicy != null) policy = overridePolicy;

      // The page asks to be 'htmlized'
      if (parms.getParameter(settings.getHtmlizeParameterName()) != null)
      {
        try
        {
          // First render as html...
          page = Xml2Html.htmlizeXML(
            page, settings.getHtml2XmlProperties());

          String p = settings.getHtmlWrapperPageTemplate();

          page = StringUtils.replaceString(
            p, settings.getReplaceTag(), page);
        }
        catch (Exception e)
        {
          throw new PageOutputterException(
            "Unable to htmlize page for type: " + type, e);
        }
      }

      // Now handle the policy...
      try
      {
        if (policy.equals(PageOutputter.COMPRESS))
        {
          page = JDOMUtils.compressXML(page);
        }

        if (policy.equals(PageOutputter.PRETTIFY))
        {
          page = JDOMUtils.prettifyXML(page);
        }
      }
      catch (Exception e)
      {
        throw new PageOutputterException(
          "Unable to: " + policy + " page.", e);
      }
    }

    response.setBufferSize(settings.getBufferSize());

    // Output the page
    PrintWriter out = response.getWriter();

    // Print the page...
    out.print(page);

    // Flush the stream..
    out.flush();
  }

  /**
   * Outputs the binary page given the request parameters, the response, page
   * output type and page.
   */
  public void outputBinaryPage(
    Parameters parms, HttpServletResponse response, String type, InputStream in)
   throws IOException, PageOutputterException
  {
    PageSettings settings = (PageSettings)this.settings.get(type);

    if (settings == null)
    {
      throw new PageOutputterException("No output settings available for type: " +
        type);
    }

    // Handle the headers
    Map headers = settings.getHeaders();

    if (headers != null)
    {
      Iterator iter = headers.keySet().iterator();

      while (iter.hasNext())
      {
        String k = (String)iter.next();

        Object v = headers.get(k);

        // Check if the object is an integer
        if (v instanceof Integer)
        {
          response.setIntHeader(k, ((Integer)v).intValue());
        }

        // Check if the object is a string 
        if (v instanceof String)
        {
          response.setHeader(k, (String)v);
        }

        // Check if the object is a date
        if (v instanceof Date)
        {
          response.setDateHeader(k, ((Date)v).getTime());
        }
      }
    }

    // Set the content type
    String ct = settings.getContentType();

    response.setContentType(ct);

    response.setBufferSize(settings.getBufferSize());

    // Output the page
    OutputStream s = response.getOutputStream();

    InputStream bin = in;

    if (!(in instanceof BufferedInputStream))
    {
      bin = new BufferedInputStream(in, settings.getBufferSize());
    }

    try
    {
      byte[] buf = new byte[settings.getBufferSize()];

      int bytesRead = -1;

      int totalBytes = 0;

      while ((bytesRead = bin.read(buf)) != -1)
      {
        s.write(buf, 0, bytesRead);

        totalBytes += bytesRead;
      }

      response.setContentLength(totalBytes);

      s.flush();
    }
    finally
    {
      if (s != null) s.close();
    }
  }

  /**
   * Outputs the binary page given the request parameters, the response, page
   * output type and page.
   */
  public void outputBinaryPage(
    Parameters parms, HttpServletResponse response, String type, byte[] page)
   throws IOException, PageOutputterException
  {
    PageSettings settings = (PageSettings)this.settings.get(type);

    if (settings == null)
    {
      throw new PageOutputterException("No output settings available for type: " +
        type);
    }

    // Handle the headers
    Map headers = settings.getHeaders();

    if (headers != null)
    {
      Iterator iter = headers.keySet().iterator();

      while (iter.hasNext())
      {
        String k = (String)iter.next();

        Object v = headers.get(k);

        // Check if the object is an integer
        if (v instanceof Integer)
        {
          response.setIntHeader(k, ((Integer)v).intValue());
        }

        // Check if the object is a string 
        if (v instanceof String)
        {
          response.setHeader(k, (String)v);
        }

        // Check if the object is a date
        if (v instanceof Date)
        {
          response.setDateHeader(k, ((Date)v).getTime());
        }
      }
    }

    // Set the content type
    String ct = settings.getContentType();

    response.setContentType(ct);

    // Output the page
    OutputStream s = response.getOutputStream();

    response.setContentLength(page.length);

    // Print the page...
    s.write(page);

    // Flush the stream..
    s.flush();
  }

  /**
   * Creates parameters from the supplied request and then delegates to outputTextPage...
   */
  public void outputTextPage(HttpServletRequest request,
                             HttpServletResponse response,
                             String type, String page)
    throws IOException, PageOutputterException
  {
    outputTextPage(new Parameters(request), response, type, page);
  }

  /**
   * Delegates to outputTextPage using the html page type...
   */
  public void outputHTMLPage(Parameters parms,
                             HttpServletResponse response,
                             String page)
    throws IOException, PageOutputterException
  {
    outputTextPage(parms, response, PageOutputter.HTML, page);
  }

  /**
   * Delegates to outputTextPage using the html page type...
   */
  public void outputHTMLPage(HttpServletRequest request,
                             HttpServletResponse response,
                             String page)
    throws IOException, PageOutputterException
  {
    outputTextPage(request, response, PageOutputter.HTML, page);
  }

  public void outputPDFPage(HttpServletRequest request,
                            HttpServletResponse response,
                            byte[] page)
    throws IOException, PageOutputterException
  {
    outputBinaryPage(new Parameters(request), response, PageOutputter.PDF, page);
  }

  /**
   * Class used to describe the page output details
   */
  public class PageSettings
  {
    // Default output buffer size
    public static final int DEFAULT_OUTPUT_BUFFER_SIZE = 4096; // 4K

    /**
     * Defined XML constants for this file.
     */
    public class XMLConstants
    {
      public static final String id = "id";
      public static final String root = "pageType";
      public static final String contentType = "contentType";
      public static final String charSet = "charSet";
      public static final String isXml = "isXml";
      public static final String defaultOutputPolicy = "defaultOutputPolicy";
      public static final String overrideParameterName = "overrideParameterName";
      public static final String htmlizeParameterName = "htmlizeParameterName";
      public static final String headers = "headers";
      public static final String header = "header";
      public static final String html2XmlProperties = "html2XmlProperties";
      public static final String file = "file";
      public static final String replaceTag = "replaceTag";
      public static final String htmlWrapperPage = "htmlWrapperPage";
      public static final String showPageDetailsParameterName =
        "showPageDetailsParameterName";
      public static final String bufferSize = "bufferSize";
    }

    // The identifier of the page
    private String id = null;

    // The content type to set for this page
    private String contentType = null;

    // The character set of the page
    private String charSet = PageOutputter.DEFAULT_CHARSET;

    // Boolean that holds if this page output maps to an XML page
    private boolean isXml = false;

    // The default policy for this page type
    private String defaultPolicy = PageOutputter.LEAVE;

    // Parameter used to override the default policy
    private String overrideParmName =
      PageOutputter.DEFAULT_OVERRIDE_PARAMETER_NAME;

    // Parameter name used to htmlize xml pages...
    private String htmlizeParmName =
      PageOutputter.DEFAULT_HTMLIZE_PARAMETER_NAME;

    // The html to xml conversion properties
    private Properties html2XmlProperties = null;

    private String htmlWrapperPage = null;

    private String htmlReplaceTag = null;

    private String showPageDetailsParmName =
      PageOutputter.DEFAULT_SHOW_PAGE_DETAILS_PARAMETER_NAME;

    private Map headers = new HashMap();

    // The buffer size...
    private int bufSize = -1;

    /**
     * Constructor used to create the settings from the supplied jdom element
     */
    public PageSettings(Element root, String zipExtension)
      throws JDOMException, IOException, PropertyException
    {
      // Check the name of the element
      JDOMUtils.checkName(root, XMLConstants.root, true);

      // Get the page id
      id = JDOMUtils.getAttributeValue(root, XMLConstants.id);

      // Get the buffer size, if available
      bufSize = JDOMUtils.getAttributeValueAsInt(
        root, XMLConstants.bufferSize, false);

      // Check if the buffer size is ok
      if (bufSize == 0) bufSize = PageSettings.DEFAULT_OUTPUT_BUFFER_SIZE;

      // Get the content type
      contentType = JDOMUtils.getAttributeValue(root, XMLConstants.contentType);

      // Get the character set
      Attribute csA = root.getAttribute(XMLConstants.charSet);

      if (csA != null) charSet = JDOMUtils.getAttributeValue(
        root, XMLConstants.charSet);

      // Get the isXml flag
      isXml = JDOMUtils.getAttributeValueAsBoolean(
        root, XMLConstants.isXml, false);

      Attribute dopA = root.getAttribute(XMLConstants.defaultOutputPolicy);

      // Get the default policy for this page
      if (dopA != null)
      {
        defaultPolicy = JDOMUtils.getAttributeValue(
          root, XMLConstants.defaultOutputPolicy);
      }

      // Get the override parameter name
      Attribute opnA = root.getAttribute(XMLConstants.overrideParameterName);

      if (opnA != null)
      {
        overrideParmName = JDOMUtils.getAttributeValue(
          root, XMLConstants.overrideParameterName);
      }

      // Get the htmlize parameter name
      Attribute hpnA = root.getAttribute(XMLConstants.htmlizeParameterName);

      if (hpnA != null)
      {
        htmlizeParmName = JDOMUtils.getAttributeValue(
          root, XMLConstants.htmlizeParameterName);
      }

      // Get the 'show page details parm name'
      Attribute spdA = root.getAttribute(
        XMLConstants.showPageDetailsParameterName);

      if (spdA != null)
      {
        showPageDetailsParmName = JDOMUtils.getAttributeValue(
          root, XMLConstants.showPageDetailsParameterName);
      }

      // Handle the headers section...
      List hEls =
        JDOMUtils.getChildElementSet(
          root, XMLConstants.headers, XMLConstants.header, false);

      for (int i = 0; i < hEls.size(); i++)
      {
        Element e = (Element)hEls.get(i);

        String id = JDOMUtils.getAttributeValue(e, XMLConstants.id);

        String value = JDOMUtils.getChildContent(e);

        if (value.equals(""))
        {
          throw new JDOMException("Element: " + JDOMUtils.getPath(e) +
            " contains no content.");
        }

        // We cannot have two headers with the same id
        if (headers.containsKey(id))
        {
          throw new JDOMException("Found repeated header: " + id + " at: " +
            JDOMUtils.getPath(e));
        }

        headers.put(id, value);
      }

      Element propsEl = JDOMUtils.getChildElement(
        root, XMLConstants.html2XmlProperties, false);

      // The properties are optional
      if (propsEl != null)
      {
        String fName = JDOMUtils.getChildContent(propsEl);

        if (fName.equals(""))
        {
          throw new JDOMException(
            "Expected file name in element: " + JDOMUtils.getPath(propsEl));
        }

        // Now create the properties
        html2XmlProperties = new Properties(
          new File(fName), zipExtension);
      }

      Element hwpEl = JDOMUtils.getChildElement(
        root, XMLConstants.htmlWrapperPage, false);

      // The html wrapper page details are optional...
      if (hwpEl != null)
      {
        htmlReplaceTag = JDOMUtils.getAttributeValue(
          hwpEl, XMLConstants.replaceTag);

        List content = hwpEl.getContent();

        // Check the content size
        if (content.size() == 0)
        {
          // Should have the content
          throw new JDOMException("Expected element: " +
            JDOMUtils.getPath(hwpEl) +
            " to contain either string content or a: " +
            XMLConstants.file +
            " element pointing to a file within the file system.");
        }

        // Check if the first element is an element instead of a string
        if (content.get(0) instanceof Element)
        {
          // Element should be a file element
          Element fEl = (Element)content.get(0);

          JDOMUtils.checkName(fEl, XMLConstants.file, false);

          File f = new File(JDOMUtils.getChildContent(fEl));

          htmlWrapperPage = IOUtils.getFile(f);
        }
        else
        {
          htmlWrapperPage = JDOMUtils.getChildContent(hwpEl);
        }
      }

    } // End of constructor

    /**
     * Accessor to the buffer size.
     * @return The buffer size for this page settings.
     */
    public int getBufferSize()
    {
      return bufSize;
    }

    /**
     * Accessor to the override parameter name.
     */
    public String getOverrideParameterName()
    {
      return overrideParmName;
    }

    /**
     * The properties object to use to convert the html to xml.
     * @return The properties.
     */
    public Properties getHtml2XmlProperties()
    {
      return html2XmlProperties;
    }

    /**
     * Accessor to the default policy.
     */
    public String getDefaultOutputPolicy()
    {
      return defaultPolicy;
    }

    /**
     * Accessor to the flag that indicates if this is an xml page or not...
     */
    public boolean isXml()
    {
      return isXml;
    }

    /**
     * Accessor to the show page details parameter name.
     * @return The parameter name...
     */
    public String getShowPageDetailsParameterName()
    {
      return showPageDetailsParmName;
    }

    /**
     * Accessor to the htmlize parameter name.
     * @return The parameter name...
     */
    public String getHtmlizeParameterName()
    {
      return htmlizeParmName;
    }

    /**
     * Accessor to the content type.
     * @return The content type for this page output.
     */
    public String getContentType()
    {
      return contentType;
    }

    /**
     * Accessor to the character set.
     * @return The character set for this page output.
     */
    public String getCharSet()
    {
      return charSet;
    }

    /**
     * Accessor to the page id.
     * @return The id of this page type.
     */
    public String getID()
    {
      return id;
    }

    /**
     * Returns the headers, should not be modified.
     * @return The headers for the page.
     */
    public Map getHeaders()
    {
      return headers;
    }

    /**
     * Accessor to the replace tag
     * @return The tag to replace in combination with the wrapper page.
     */
    public String getReplaceTag()
    {
      return htmlReplaceTag;
    }

    /**
     * Accessor to the html wrapper page template.
     * @return The html wrapper page.
     */
    public String getHtmlWrapperPageTemplate()
    {
      return htmlWrapperPage;
    }

  } // End of inner class
}
