/*
 * Normalizing evaluator that converts each numeric argument to BigDecimal through
 * NumberUtils.toBigDecimal, so values of different Number types come out in one representation.
 */
package org.semanticweb.kaon2;

import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.extensionapi.builtins.ExpressionEvaluator;

public class NumericNormalizer extends NormalizingEvaluator {

	public NumericNormalizer(ExpressionEvaluator... children)
			throws KAON2Exception {
		super(children);
	}

	@Override
	protected Number normalize(Number arg) throws KAON2Exception {
		return NumberUtils.toBigDecimal(arg);
	}

}
