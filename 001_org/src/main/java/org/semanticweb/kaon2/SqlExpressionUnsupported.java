/*
 * Rejects every SQL expression kind by throwing a KAON2Exception with one fixed message, which is
 * built once when the class loads.
 */
package org.semanticweb.kaon2;

import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.extensionapi.jdbc.SQLExpression;

class SqlExpressionUnsupported extends SqlExpressionSupport {
  private static String message;

  SqlExpressionUnsupported() throws KAON2Exception {
  }

  @Override
  public <T extends SQLExpression> void rejectExpression(final String adapterId, final Class<T> expressionKind) throws KAON2Exception {
    // The adapter id and the expression kind do not appear in the message.
    throw new KAON2Exception(message);
  }

  static {
    final String encodedMessage = "";
    char[] chars = encodedMessage.toCharArray();
    // XORs each character with one of five keys picked by its position mod 5, then interns the
    // result as the message.
    for (int i = 0, len = chars.length; i < len; i++) {
      switch (i % 5) {
        case 0:
          chars[i] = (char) (chars[i] ^ 71);
          break;
        case 1:
          chars[i] = (char) (chars[i] ^ 90);
          break;
        case 2:
          chars[i] = (char) (chars[i] ^ 127);
          break;
        case 3:
          chars[i] = (char) (chars[i] ^ 64);
          break;
        default:
          chars[i] = (char) (chars[i] ^ 124);
      }
    }
    message = new String(chars).intern();
  }
}
