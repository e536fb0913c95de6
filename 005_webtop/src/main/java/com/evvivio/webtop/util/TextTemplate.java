/*
 * Builds text output from templates that mark blocks with <!--BeginX--> ... <!--EndX--> pairs and
 * refer to values through {X} placeholders, keeping raw blocks in dBlocks and filled-in results in
 * parsedBlocks. Loading a template stores it under a name (by default this object's hash string),
 * then cuts out each marked block, nested ones included, into its own entry and leaves {X} in its
 * place. Callers then set variables, call parse or parseNew to substitute placeholders into
 * parsedBlocks, and read the result with printVar or printTemplate. During substitution a parsed
 * value wins over a raw block of the same name, so resetVar is needed to make a changed variable
 * show again.
 */
package com.evvivio.webtop.util;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class TextTemplate {
    
    static final boolean bugs = false;
    private Hashtable dBlocks = new Hashtable(1024);
    private Hashtable parsedBlocks = new Hashtable(1024); 
    /**
     * Default template key, the identity hash of this instance as a decimal string; the
     * constructors and methods that take no name use it.
     */
    String hashcode = ""+hashCode();
  
  public TextTemplate() {}
  
  public TextTemplate(String path) {
    loadTemplate(path, hashcode);
  }

  public TextTemplate(InputStream is) {
    loadTemplate(is, hashcode);
  }


  public void setTemplate(String content) {
    setTemplate(content, hashcode);
  }
  
  
  public void setTemplate(String content, String name) {
    if(content != null) {
      dBlocks.put(name, content);
      // nextDBlockName only returns the first Begin marker, and setBlock replaces that block with
      // {name}, so each pass removes one marker and the loop ends once no Begin with a matching
      // End is left.
      for(String nName = nextDBlockName(name); (nName != null) && !"".equals(nName); nName = nextDBlockName(name)) {
        setBlock(name, nName);
      }
    }
  }
  
  
  /**
   * Replaces some part of template with a variable. 
   * Then you can modify this variable using methods setVar or resetVar.
   * For example if template tst.html contains:
   * <html>
   *   <Body>
   *    <!--BeginH1-->
   *      <H1>Hello</H1>
   *    <!--EndH1-->
   *      Hello anywhere 
   *   </Body>
   * </html>
   * 
   * Then after calling
   *   tpl.setBlock("tst.html", "H1");
   * tpl will contain
   *   <html>
   *     <Body>
   *       {H1}
   *       Hello anywhere 
   *     </Body>
   *   </html>
   * tpl.getVar("H1") will contain:
   *       <H1>Hello</H1>
   *       
   */
  public void setBlock(String tplName, String blockName) {
    // The body must be copied out before replaceBlock removes it from the parent, so these two
    // steps cannot swap.
    dBlocks.put(blockName, getBlock((String)dBlocks.get(tplName), blockName));
    dBlocks.put(tplName, replaceBlock((String)dBlocks.get(tplName), blockName));
    // Recursing on the extracted block turns blocks nested inside it into entries of their own.
    for(String nName = nextDBlockName(blockName); !"".equals(nName); nName = nextDBlockName(blockName)) {
      setBlock(blockName, nName);
    }
  }
  
  
  public void loadTemplate(InputStream is, String name) {
    String fileContent = null;
    
    try {
      fileContent = IOUtils.readStream(is);
    } catch (IOException e) {
      // On a read error only the stack trace is printed, and nothing is stored under name.
      e.printStackTrace();
    }
    if(fileContent != null) {
      dBlocks.put(name, fileContent);
      for(String nName = nextDBlockName(name); (nName != null) && !"".equals(nName); nName = nextDBlockName(name)) {
        setBlock(name, nName);
      }
    }
  }
  
  
  public void loadTemplate(String path, String name) {
    String fileContent = null;
    try {
      fileContent = getFileContent(path);
    } catch (FileNotFoundException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    }
    if(fileContent != null) {
      dBlocks.put(name, fileContent);
      for(String nName = nextDBlockName(name); (nName != null) && !"".equals(nName); nName = nextDBlockName(name)) {
        setBlock(name, nName);
      }
    }
  }
  
  
  public String getVar(String name) {
    String result;
    
    result = (String) dBlocks.get(name);
    if(result == null) {
      return "";
    }
    return result;
  }

  
  public void setVar(String name, String value) {
    // Null becomes the empty string; an already parsed entry of the same name is kept and still
    // wins in proceedTpl.
    dBlocks.put(name, (value == null) ? "" : value);
  }
  
  
  public void resetVar(String name, String value) {
    dBlocks.put(name, (value == null) ? "" : value);
    // Dropping the parsed entry lets proceedTpl fall back to this new raw value.
    parsedBlocks.remove(name);
  }
  
  
  public String parseTetmplate() {
    parse(hashcode, false);
    return printTemplate();
  }

  
  public void parse(String tplName, boolean repeat) {
    // With repeat and an existing result the new output is appended, which builds repeated rows;
    // otherwise the result is overwritten.
    if((parsedBlocks.get(tplName) != null) && repeat) {
      parsedBlocks.put(tplName, (String) parsedBlocks.get(tplName)+proceedTpl((String)dBlocks.get(tplName)));
    } else {
      parsedBlocks.put(tplName, proceedTpl((String) dBlocks.get(tplName)));
    }
  }
  
  
  public void parseNew(String tplName, String tplFrom, boolean repeat) {
    // Same as parse, but fills the block stored as tplFrom and keeps the output under tplName.
    if((parsedBlocks.get(tplName) != null) && repeat) {
      parsedBlocks.put(tplName, (String) parsedBlocks.get(tplName)+proceedTpl((String)dBlocks.get(tplFrom)));
    } else {
      parsedBlocks.put(tplName, proceedTpl((String) dBlocks.get(tplFrom)));
    }
  }

  
  public String printTemplate() {
    return printVar(hashcode);
  }


  public String printVar(String name) {
    // Returns null for a name that has not been parsed yet.
    return (String)parsedBlocks.get(name);
  }


  public void urlRewrite(String name, String from, String to) {
    String value = (String) parsedBlocks.get(name);
    // Every occurrence of from in the parsed output is replaced.
    value = replace(value, from, to);
    parsedBlocks.put(name, value);
  }


  private String proceedTpl(String tpl) {
    String regEx = null;
    String match = null;
    String name = null;
    String tTpl = null;
    Enumeration matches = null;
    
    tTpl = tpl;
    // Each match keeps its braces, e.g. "{H1}"; placeholders whose name has no stored value stay
    // in the text unchanged.
    matches = extractMatches(tpl, '{', '}');
    while(matches.hasMoreElements()) {
      match = (String)matches.nextElement();
      name = match.substring(1, match.length()-1);
      if(parsedBlocks.containsKey(name)) {
        tTpl = replace(tTpl, match, (String) parsedBlocks.get(name));
      } else {
        if(dBlocks.containsKey(name)) {
          tTpl = replace(tTpl, match, (String) dBlocks.get(name));
        }
      }
    }
    return tTpl;
  }
  
  
  private String getBlock(String template, String name) {
    int bBlock, eBlock;
    // length of "<!--Begin" + name + "-->"
    int alpha = name.length()+12;
    
    bBlock = template.indexOf("<!--Begin"+name+"-->");
    eBlock = template.indexOf("<!--End"+name+"-->");
    if((bBlock == -1) || (eBlock == -1)) {
      return "";
    } else {
      // For "H1" the opening tag is 9 + 2 + 3 = 14 characters, so the body runs from 14 past
      // bBlock up to the End tag; a missing tag gives an empty block.
      return template.substring(bBlock+alpha, eBlock);
    }
  }
  
  
  private String replaceBlock(String template, String name) {
    int bBlock, eBlock;
    
    bBlock = template.indexOf("<!--Begin"+name+"-->");
    eBlock = template.indexOf("<!--End"+name+"-->");
    if((bBlock == -1) || (eBlock == -1)) {
      return template;
    } else {
      // Everything from the Begin tag through the end of the End tag becomes {name}.
      return template.substring(0, bBlock)+"{"+name+"}"+
        template.substring(eBlock+("<!--End"+name+"-->").length(), template.length());
    }
    
  }
  
  
  private String nextDBlockName(String templateName) {
    int bTag = 0;
    int eTag = 0;
    String name = "";
    String template = "";

    template = (String) dBlocks.get(templateName);
    bTag = template.indexOf("<!--Begin");
    if(bTag != -1) {
      eTag = template.indexOf("-->", bTag);
      // The name is the text between "<!--Begin" (9 characters) and the next "-->"; it counts only
      // when a matching End tag exists somewhere in the template.
      name = template.substring(bTag+9, eTag);
      if(template.indexOf("<!--End"+name+"-->") != -1) {
        return name;
      }
    }
    return "";
  }
  
  
  public String printAll() {
    
    return "<h1><font color=\"red\">printAll() is not implemented yet</font></h1>";
  }


  private Enumeration extractMatches(String str, char start, char end) {
    int s = 0, e = 0;
    Vector vec = new Vector(10, 10);

    if(str != null) {
      // The search for the next '{' resumes at the previous '}', so "a{x}b{y}" yields "{x}" then
      // "{y}"; an unclosed '{' ends the scan.
      while((s = str.indexOf(start, e)) >= 0) {
        if((e = str.indexOf(end, s)) >= 0) {
          vec.add(str.substring(s, e)+end);
        } else {
          break;
        }
      }
    }
    return vec.elements();
  }

  
  private String replace(String str, String pattern, String replace) {
    if(replace == null) {
      replace = "";
    }
    int s = 0;
    int e = 0;
    StringBuffer result = new StringBuffer();

    // Occurrences are found left to right without overlap, and the text between them is copied
    // unchanged.
    while((e = str.indexOf(pattern, s)) >= 0) {
      result.append(str.substring(s, e));
      result.append(replace);
      s = e + pattern.length();
    }
    result.append(str.substring(s));
    return result.toString();
  }

  
  private String getFileContent(String fName) throws FileNotFoundException, IOException {
    BufferedReader bf = new BufferedReader(new FileReader(fName));
    String line = "";
    
    try {
      while (bf.ready()) {
        // Each line read gets "\n" appended, so non-empty content always ends with a newline.
        line+= bf.readLine() + "\n";
      }
    } finally {
      bf.close();
    }
    return line;
  }
}
