package net.norvedor.sfdb;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * 分页参数及结果总数, page 从 1 开始
 */
@Data
public class Pagination {
    private int page = 1;
    private int limit = 20;
    private int total;

    public int getMaxPage() {
        if (limit <= 0) {
            return 1;
        }
        return (total + limit - 1) / limit;
    }

    /**
     * 当前页附近最多 buttonCount 个页码
     */
    public List<Long> getNumbers(int buttonCount) {
        int end = Math.min(getMaxPage(), Math.max(1, page - buttonCount / 2) + buttonCount - 1);
        int begin = Math.max(1, end - buttonCount + 1);
        List<Long> numbers = new ArrayList<>();
        for (long i = begin; i <= end; i++) {
            numbers.add(i);
        }
        return numbers;
    }
}
