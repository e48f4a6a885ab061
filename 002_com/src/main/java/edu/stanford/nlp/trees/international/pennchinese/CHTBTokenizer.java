/*
 * Adapts CHTBLexer to AbstractTokenizer: getNext keeps calling yylex until a real token or the end
 * arrives and returns the lexer's matched text, while main prints each token of a file on its own
 * line.
 */
package edu.stanford.nlp.trees.international.pennchinese;

import edu.stanford.nlp.io.EncodingPrintWriter;
import edu.stanford.nlp.process.AbstractTokenizer;
import edu.stanford.nlp.process.Tokenizer;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;

/**
 * For invoking the JLex tokenizer specs generated CHTBLexer.java.
 */
public class CHTBTokenizer extends AbstractTokenizer  {

  private CHTBLexer lexer = null;


  public CHTBTokenizer(Reader r) {
    lexer = new CHTBLexer(r);
  }


  @Override
  public Object getNext() {
    try {
      // 0 marks skipped input, -1 marks end of input
      int type = 0;
      // Repeats while yylex returns 0, so skipped input never produces a token.
      while (type == 0) {
        type = lexer.yylex();
      }
      if (type == -1) {
        // Returning null reports the end of input to callers of getNext.
        return null;
      }
      return lexer.match();
    } catch (IOException ioe) {
      throw new RuntimeException(ioe);
    }
  }

  public static void main(String[] args) throws java.io.IOException {
    // args[0] is the input file and args[1] its encoding, used for reading and for printing.
    String encoding = args[1];
    Reader in = new BufferedReader(new InputStreamReader(new FileInputStream(args[0]), encoding));
    Tokenizer st = new CHTBTokenizer(in);
    while (st.hasNext()) {
      String s = (String) st.next();
      EncodingPrintWriter.out.println(s, encoding);
    }
  }

}
