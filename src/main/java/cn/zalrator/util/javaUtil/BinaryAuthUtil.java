package cn.zalrator.util.javaUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * @ClassName: BinaryAuthUtil
 * @Description: 二进制权限管理工具类
 */
public class BinaryAuthUtil {

    /**
     * @param own 自己已经拥有的权限
     * @param add 需增加的权限
     * @Description: 增加权限
     * @return: long 返回修改后的权限
     */
    public static long addAuth(long own, long add) {
        // Setting bits with OR is idempotent, so granting a right already held leaves own
        // unchanged.
        return own | add;
    }

    /**
     * @param add 需增加的权限列表
     * @param own 自己已经拥有的权限
     * @Description: 增加权限
     * @return: long 返回修改后的权限
     */
    public static long addAuth(long own, List<Long> add) {
        for (long i : add) {
            own = addAuth(own, i);
        }
        return own;
    }

    /**
     * @param add 需增加的权限列表
     * @param own 自己已经拥有的权限
     * @Description: 增加权限
     * @return: long 返回修改后的权限
     */
    public static long addAuth(int own, List<Integer> add) {
        for (int i : add) {
            own = addAuth(own, i);
        }
        return own;
    }

    /**
     * @param own 自己已经拥有的权限
     * @param add 需增加的权限
     * @Description: 增加权限
     * @return: int 返回修改后的权限
     */
    public static int addAuth(int own, int add) {
        // Same bitwise OR as the long form. The list overload above widens this int result to
        // long.
        return own | add;
    }

    /**
     * @param auth 权限
     * @param own  当前状态
     * @Description: 是否拥有某个权限
     * @return: boolean
     */
    public static boolean hasAuth(long own, long auth) {
        // OR adds nothing only when every bit of auth is already in own. For example, own=6 (110)
        // with auth=2 gives true, and auth=3 gives 7, so false. auth=0 always gives true.
        long b = own | auth;
        if (b == own) {
            return true;
        }
        return false;
    }

    /**
     * @param auth 权限
     * @param own  当前状态
     * @Description: 是否拥有某个权限
     * @return: boolean
     */
    public static boolean hasAuth(int own, int auth) {
        int b = own | auth;
        if (b == own) {
            return true;
        }
        return false;
    }

    /**
     * @param auths 权限列表
     * @param own   当前状态
     * @Description: 是否拥有列表中的全部权限
     * @return: boolean
     */
    public static boolean hasAuth(long own, List<Long> auths) {
        // An empty list returns true. A null element throws when it is unboxed.
        for (Long auth : auths) {
            if (!hasAuth(own, auth)) {
                return false;
            }
        }
        return true;
    }

    /**
     * @param auths 权限列表
     * @param own   当前状态
     * @Description: 是否拥有列表中的全部权限
     * @return: boolean
     */
    public static boolean hasAuth(int own, List<Integer> auths) {
        for (Integer auth : auths) {
            if (!hasAuth(own, auth)) {
                return false;
            }
        }
        return true;
    }

    /**
     * @param auths 权限列表
     * @param own   当前状态
     * @Description: 是否拥有列表中的某个权限
     * @return: boolean
     */
    public static boolean hasOneAuth(long own, List<Long> auths) {
        // An empty list returns false, because no entry can match.
        for (Long auth : auths) {
            if (hasAuth(own, auth)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @param auths 权限列表
     * @param own   当前状态
     * @Description: 是否拥有列表中的某个权限
     * @return: boolean
     */
    public static boolean hasOneAuth(int own, List<Integer> auths) {
        for (Integer auth : auths) {
            if (hasAuth(own, auth)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @param own 当前状态
     * @Description: 筛选出列表中已拥有的权限
     * @return: List<Long>
     */
    public static List<Long> compareEq(long own, List<Long> auths) {
        // Keeps list order and duplicates. Entries that combine several bits match only if all of
        // those bits are held.
        List<Long> result = new ArrayList<>();

        for (Long auth : auths) {
            if (hasAuth(own, auth)) {
                result.add(auth);
            }
        }
        return result;
    }

    /**
     * @param own 当前状态
     * @Description: 筛选出列表中已拥有的权限
     * @return: List<Integer>
     */
    public static List<Integer> compareEq(int own, List<Integer> auths) {
        List<Integer> result = new ArrayList<>();

        for (int auth : auths) {
            if (hasAuth(own, auth)) {
                result.add(auth);
            }
        }
        return result;
    }

    /**
     * @param own 当前状态
     * @Description: 筛选出列表中未拥有的权限
     * @return: List<Long>
     */
    public static List<Long> compareNotEq(long own, List<Long> auths) {
        // Complement of compareEq. A multi-bit entry is kept if any one of its bits is missing.
        List<Long> result = new ArrayList<>();

        for (Long auth : auths) {
            if (!hasAuth(own, auth)) {
                result.add(auth);
            }
        }
        return result;
    }

    /**
     * @param own 当前状态
     * @Description: 筛选出列表中未拥有的权限
     * @return: List<Integer>
     */
    public static List<Integer> compareNotEq(int own, List<Integer> auths) {
        List<Integer> result = new ArrayList<>();

        for (int auth : auths) {
            if (!hasAuth(own, auth)) {
                result.add(auth);
            }
        }
        return result;
    }

    /**
     * @param own  自己已经拥有的权限
     * @param auth 需取消的权限
     * @Description: 取消权限
     * @return: long 返回修改后的权限
     */
    public static long cancelAuth(long own, long auth) {
        // OR first so that every bit of auth is set, then the subtraction clears exactly those
        // bits with no borrow. This equals own & ~auth. For example, own=5 (101) and auth=6 (110)
        // give 7-6=1.
        return (own | auth) - auth;
    }

    /**
     * @param add 需取消的权限列表
     * @param own 自己已经拥有的权限
     * @Description: 取消权限
     * @return: long 返回修改后的权限
     */
    public static long cancelAuth(long own, List<Long> add) {
        for (long i : add) {
            own = cancelAuth(own, i);
        }
        return own;
    }

    /**
     * @param add 需取消的权限列表
     * @param own 自己已经拥有的权限
     * @Description: 取消权限
     * @return: long 返回修改后的权限
     */
    public static long cancelAuth(int own, List<Integer> add) {
        // Each step uses the int overload. Only the final value is widened to long.
        for (int i : add) {
            own = cancelAuth(own, i);
        }
        return own;
    }

    /**
     * @param own  自己已经拥有的权限
     * @param auth 需取消的权限
     * @Description: 取消权限
     * @return: int 返回修改后的权限
     */
    public static int cancelAuth(int own, int auth) {
        return (own | auth) - auth;
    }

    /**
     * @param own 自己已经拥有的权限
     * @Description: 获取自己所有的权限
     * @return: List<Long>
     */
    public static List<Long> getAuths(long own) {
        List<Long> auths = new ArrayList<Long>();
        // The binary string has no leading zeros, and a negative value yields all 64 bits.
        String bs = Long.toBinaryString(own);
        // Reversed so that index j is bit position j. For example, 10 gives "1010", reversed to
        // "0101", which yields [2, 8] in ascending order. 0 gives an empty list.
        bs = new StringBuffer(bs).reverse().toString();
        for (int j = 0; j < bs.length(); j++) {
            if (bs.charAt(j) == '0') {
                continue;
            }
            double dou = Math.pow(2, j);
            // 2^63 as a double is exact, and narrowing keeps the low 64 bits, so the sign bit
            // comes back as Long.MIN_VALUE.
            auths.add(new BigDecimal(dou).longValue());
        }
        return auths;
    }

    /**
     * @param own 自己已经拥有的权限
     * @Description: 获取自己所有的权限
     * @return: List<Integer>
     */
    public static List<Integer> getAuths(int own) {
        List<Integer> auths = new ArrayList<Integer>();
        String bs = Integer.toBinaryString(own);
        bs = new StringBuffer(bs).reverse().toString();
        for (int j = 0; j < bs.length(); j++) {
            if (bs.charAt(j) == '0') {
                continue;
            }
            double dou = Math.pow(2, j);
            // For bit 31, the narrowing gives Integer.MIN_VALUE, matching that bit.
            auths.add(new BigDecimal(dou).intValue());
        }
        return auths;
    }

}
