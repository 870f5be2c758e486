/*
 * Chained decimal arithmetic on a BigDecimal built from each number's double value. digits and
 * rounding are fixed at construction; each operation changes this instance, rescales it to digits
 * places with HALF_UP or DOWN, and returns it, so calls chain left to right before getResult.
 */
package cn.zalrator.util.javaUtil;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class NumberCalcUtil {
    private BigDecimal value;
    private int digits = 2;
    private boolean rounding = true;

    public static NumberCalcUtil of(Number number,int digits){
        return new NumberCalcUtil(number,digits);
    }
    public static NumberCalcUtil of(Number number){
        return new NumberCalcUtil(number,2);
    }

    public NumberCalcUtil(Number number,int digits,boolean rounding){
        this.digits= digits;
        this.rounding = rounding;
        // valueOf goes through Double.toString, so 0.1 stays 0.1 rather than its binary expansion;
        // the value is not scaled until the first operation or getResult.
        this.value = BigDecimal.valueOf(number.doubleValue());
    }

    public NumberCalcUtil(Number number,int digits){
        // Both factories come through here, so they truncate with DOWN despite the field default;
        // of(1.239).getResult() gives 1.23.
        this(number,digits,false);
    }

    public NumberCalcUtil addition(Number a){
        // HALF_UP when rounding, else DOWN. With 2 digits, 1.005 becomes 1.01 or 1.00.
        value = value.add(BigDecimal.valueOf(a.doubleValue())).setScale(digits, (this.rounding)?RoundingMode.HALF_UP:RoundingMode.DOWN);
        return this;
    }

    public BigDecimal getResult(){
        return value.setScale(digits, (this.rounding)?RoundingMode.HALF_UP:RoundingMode.DOWN);
    }

    public NumberCalcUtil subtraction(Number a){
        value = value.subtract(BigDecimal.valueOf(a.doubleValue())).setScale(digits,(this.rounding)?RoundingMode.HALF_UP:RoundingMode.DOWN);
        return this;
    }

    public NumberCalcUtil multiply(Number a){
        if(a.doubleValue() == 0) {
            this.value = BigDecimal.ZERO;
            return this;}
        value = value.multiply(BigDecimal.valueOf(a.doubleValue())).setScale(digits,(this.rounding)?RoundingMode.HALF_UP:RoundingMode.DOWN);
        return this;
    }

    public NumberCalcUtil divide(Number a){
        // A zero divisor yields zero instead of throwing, as a zero factor does in multiply.
        if(a.doubleValue() == 0){
            this.value = BigDecimal.ZERO;
            return this;
        }
        value = value.divide(BigDecimal.valueOf(a.doubleValue()),digits,(this.rounding)?RoundingMode.HALF_UP:RoundingMode.DOWN);
        return this;
    }


}
