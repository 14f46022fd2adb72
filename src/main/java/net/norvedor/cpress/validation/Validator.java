/*
 * Checks and normalizes a BaseEntity against rule strings that its model attaches to each
 * property. Each property's rule is a list of "name:arg:arg" entries separated by '|', applied
 * left to right. trim, convertEmptyToNull and nullable write the attribute back, so the checks
 * after them see the new value. Each check throws EntityValidationException with the property name
 * and a label-based message, which ends validation at the first failure. exists and unique look up
 * a model through OptionService and query DocumentService, both fetched from AppContext.
 */
package net.norvedor.cpress.validation;

import java.math.BigDecimal;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

import net.norvedor.cpress.AppContext;
import net.norvedor.cpress.common.EntityValidationException;
import net.norvedor.cpress.dto.PageListDto;
import net.norvedor.cpress.dto.Property;
import net.norvedor.cpress.entity.BaseEntity;
import net.norvedor.cpress.model.Model;
import net.norvedor.cpress.service.DocumentService;
import net.norvedor.cpress.service.OptionService;
import net.norvedor.sfdb.Entity;

import org.springframework.stereotype.Service;

@Service
public class Validator {
    /**
     * Properties with no rule are skipped. For example, "trim|required|max:20" on "  ab " first
     * stores "ab", then required passes, then max compares length 2 with 20 and passes.
     */
    public void validateEntity(BaseEntity entity) {
        Model model = entity.model();
        List<Property> props = model.getProps();
        for (Property property : props) {
            String ruleAll = property.getRule();
            if (ruleAll == null) {
                continue;
            }
            // The pipe is escaped because split takes a regex; a bare "|" would split between
            // every character.
            String[] rules = ruleAll.split("\\|");
            for (String rule : rules) {
                // arr[0] is the rule name and later elements are its arguments, so an argument
                // cannot itself contain ':' or it is cut there. A rule with no colon yields only
                // arr[0].
                String[] arr = rule.split(":");
                // Rule names that match no case fall through and have no effect.
                switch (arr[0]) {
                    case "trim":
                        this.trim(entity, property);
                        break;
                    case "convertEmptyToNull":
                        this.convertEmptyToNull(entity, property);
                        break;
                    case "required":
                        this.required(entity, property);
                        break;
                    case "nullable":
                        this.nullable(entity, property, arr);
                        break;
                    case "decimal":
                        this.decimal(entity, property, arr);
                        break;
                    case "min":
                        this.min(entity, property, arr);
                        break;
                    case "max":
                        this.max(entity, property, arr);
                        break;
                    case "regex":
                        this.regex(entity, property, arr);
                        break;
                    case "in":
                        this.in(entity, property, arr);
                        break;
                    case "email":
                        throw new EntityValidationException(property.getName(), "验证器暂未支持");
                    case "mobile":
                        this.mobile(entity, property, arr);
                        break;
                    case "exists":
                        this.exists(entity, property, arr);
                        break;
                    case "unique":
                        this.unique(entity, property, arr);
                        break;
                }
            }
        }
    }

    /**
     * Only String.valueOf(attr) is tested, so numbers and strings are treated alike; null is left
     * to required.
     */
    private void mobile(BaseEntity entity, Property property, String[] arr) {
        Object attr = entity.getAttr(property.getName());
        if(attr == null){
            return;
        }
        String value = String.valueOf(attr);
        // matches needs the whole string to fit, so it must be exactly eleven digits with a
        // leading 1; a "+" prefix or spaces fail.
        if(!value.matches("1[0-9]{10}")){
            throw new EntityValidationException(property.getName(), property.getLabel() + "不是有效的手机号码格式");
        }
    }

    /**
     * arr[1] holds the allowed values separated by commas. The attribute's string form is
     * compared, so Integer 3 matches the entry "3". Spaces count, so in "a, b" the second entry is
     * " b".
     */
    private void in(BaseEntity entity, Property property, String[] arr) {
        Object attr = entity.getAttr(property.getName());
        if(attr == null){
            return;
        }
        String value = String.valueOf(attr);
        String[] split = arr[1].split("\\,");
        for (String s : split) {
            if(s.equals(value)){
                return;
            }
        }
        throw new EntityValidationException(property.getName(), property.getLabel() + "值非法");
    }



    /**
     * Passes when at least one record exists in the model named by arr[1] whose field arr[2]
     * equals the value. limit 1 keeps the query to a single row. value is captured by the
     * anonymous list, which is why it must stay effectively final.
     */
    private void exists(BaseEntity entity, Property property, String[] arr) {
        Object value = entity.getAttr(property.getName());
        if(value == null){
            return;
        }
        Model model = AppContext.getBean(OptionService.class).getModel(arr[1]);
        PageListDto<BaseEntity> res = AppContext.getBean(DocumentService.class)
                .find(model.getName(), Entity.of(new Object[]{
                        "limit", 1,
                        "where", new LinkedList<Object>() {{
                            add("#" + arr[2] + " = ?");
                            add(value);
                        }}
                }));
        if(res.getFirst() == null){
            throw new EntityValidationException(property.getName(), property.getLabel() + "值非法");
        }
    }

    /**
     * String.matches anchors the pattern to the whole toString value, so "abc" does not match "b".
     */
    private void regex(BaseEntity entity, Property property, String[] arr) {
        Object value = entity.getAttr(property.getName());
        if (value == null) {
            return;
        }
        String pattern = arr[1];
        if (!value.toString().matches(pattern)) {
            throw new EntityValidationException(property.getName(), property.getLabel() + "数据格式有误");
        }
    }

    /**
     * The cast follows the property's dataType, so the stored value must already be of that type
     * or a ClassCastException escapes. A limit that does not parse throws NumberFormatException.
     * The bound is inclusive: a value equal to the limit passes.
     */
    private void min(BaseEntity entity, Property property, String[] arr) {
        Object value = entity.getAttr(property.getName());
        if (value == null) {
            return;
        }
        Object limit = arr[1];
        String dataType = property.getDataType();
        // With no dataType the value is treated as a string and its length is checked. For
        // example, "abc" against min:5 fails because 3 < 5.
        if(dataType == null){
            dataType = "String";
        }
        switch (dataType){
            case "Integer":
                if((Integer) value < Integer.parseInt(limit.toString())){
                    throw new EntityValidationException(property.getName(), property.getLabel() + "值太小");
                }
                break;
            case "Long":
                if((Long) value < Long.parseLong(limit.toString())){
                    throw new EntityValidationException(property.getName(), property.getLabel() + "值太小");
                }
                break;
            case "Double":
                if((Double) value < Double.parseDouble(limit.toString())){
                    throw new EntityValidationException(property.getName(), property.getLabel() + "值太小");
                }
                break;
            case "Decimal":
                // compareTo ignores scale, so 1.0 against a limit of 1 compares equal and passes.
                int compareTo = ((BigDecimal)value).compareTo(new BigDecimal(limit.toString()));
                if(compareTo < 0){
                    throw new EntityValidationException(property.getName(), property.getLabel() + "值太小");
                }
                break;
            case "String":
                if(value.toString().length() < Integer.parseInt(limit.toString())){
                    throw new EntityValidationException(property.getName(), property.getLabel() + "至少需要" + limit + "个字符");
                }
                break;
            // Types outside the five listed are rejected outright, even when the value is valid.
            default:
                throw new EntityValidationException(property.getName(), property.getDataType() + "不支持此项验证: min");
        }
    }

    /**
     * Works like min with the comparison reversed. A null dataType again means string length, so
     * "abcdef" against max:5 fails because 6 > 5.
     */
    private void max(BaseEntity entity, Property property, String[] arr) {
        Object value = entity.getAttr(property.getName());
        if (value == null) {
            return;
        }
        Object limit = arr[1];
        String dataType = property.getDataType();
        if(dataType == null){
            dataType = "String";
        }
        switch (dataType){
            case "Integer":
                if((Integer) value > Integer.parseInt(limit.toString())){
                    throw new EntityValidationException(property.getName(), property.getLabel() + "值太大");
                }
                break;
            case "Long":
                if((Long) value > Long.parseLong(limit.toString())){
                    throw new EntityValidationException(property.getName(), property.getLabel() + "值太大");
                }
                break;
            case "Double":
                if((Double) value > Double.parseDouble(limit.toString())){
                    throw new EntityValidationException(property.getName(), property.getLabel() + "值太大");
                }
                break;
            case "Decimal":
                int compareTo = ((BigDecimal)value).compareTo(new BigDecimal(limit.toString()));
                if(compareTo > 0){
                    throw new EntityValidationException(property.getName(), property.getLabel() + "值太大");
                }
                break;
            case "String":
                if(value.toString().length() > Integer.parseInt(limit.toString())){
                    throw new EntityValidationException(property.getName(), property.getLabel() + "长度超出限制");
                }
                break;
            default:
                throw new EntityValidationException(property.getName(), property.getDataType() + "不支持此项验证: max");
        }
    }

    /**
     * The attribute is cast to BigDecimal before the null check, so a value of another type throws
     * ClassCastException. The check runs on toString, which allows at most two fractional digits
     * and no leading zero before other digits.
     */
    private void decimal(BaseEntity entity, Property property, String[] arr) {
        BigDecimal value = (BigDecimal) entity.getAttr(property.getName());
        if (value == null) {
            return;
        }
        boolean allowMinus = false;
        // Negatives are allowed only when the third segment is "minus", as in "decimal:x:minus".
        if(arr.length > 2 && "minus".equals(arr[2])){
            allowMinus = true;
        }

        String pattern;
        if(allowMinus){
            pattern = "(^-?[1-9](\\d+)?(\\.\\d{1,2})?$)|(^-?0$)|(^-?\\d\\.\\d{1,2}$)";
        }else{
            // "12.50" matches the first branch and "0.5" the third, but "012" and "1.234" fail.
            pattern = "(^[1-9](\\d+)?(\\.\\d{1,2})?$)|(^0$)|(^\\d\\.\\d{1,2}$)";
        }

        if (!value.toString().matches(pattern)) {
            throw new EntityValidationException(property.getName(), property.getLabel() + "格式有误");
        }
    }

    /**
     * Acts only on a null attribute; a non-null one is left alone.
     */
    private void nullable(BaseEntity entity, Property property, String[] arr) {
        Object value = entity.getAttr(property.getName());
        if (value != null) {
            return;
        }
        // Without a default argument the null stays. With one, the text default goes through the
        // model's convertAttr before it is stored, so later typed checks in the same rule list see
        // the converted value.
        if(arr.length >= 2){
            // convert here
            entity.setAttr(property.getName(), entity.model().convertAttr(property.getName(), arr[1]));
        }
    }

    /**
     * Only the exact empty string becomes null, so "  " survives unless trim runs earlier in the
     * same rule list.
     */
    private void convertEmptyToNull(BaseEntity entity, Property property) {
        Object value = entity.getAttr(property.getName());
        if ("".equals(value)) {
            entity.setAttr(property.getName(), null);
        }
    }

    /**
     * Values that are not strings, such as numbers, are left unchanged.
     */
    private void trim(BaseEntity entity, Property property) {
        Object value = entity.getAttr(property.getName());
        if (value == null) {
            return;
        }
        if (value instanceof String) {
            entity.setAttr(property.getName(), ((String) value).trim());
        }
    }

    private void required(BaseEntity entity, Property property) {
        Object value = entity.getAttr(property.getName());
        // A whitespace-only string passes here unless a trim rule ran before it.
        if (Objects.isNull(value) || Objects.equals(value, "")) {
            throw new EntityValidationException(property.getName(), property.getLabel() + "不能为空");
        }
    }

    /**
     * Uses the same lookup as exists but fails when a match is found. Only the first row is
     * checked because of limit 1.
     */
    private void unique(BaseEntity entity, Property property, String[] arr) {
        Object value = entity.getAttr(property.getName());
        if (value == null) {
            return;
        }

        Model model = AppContext.getBean(OptionService.class).getModel(arr[1]);
        PageListDto<BaseEntity> res = AppContext.getBean(DocumentService.class)
                .find(model.getName(), Entity.of(new Object[]{
                        "limit", 1,
                        "where", new LinkedList<Object>() {{
                            add("#" + arr[2] + " = ?");
                            add(value);
                        }}
                }));

        if(res.getFirst() == null){
            return;
        }

        // arr[3] names an identity field. If the matching record has the same value there as this
        // entity, for example its own id during an update, the match is taken to be the entity
        // itself and passes. If both values are null, Objects.equals treats them as equal.
        if(arr.length > 3 && Objects.equals(res.getFirst().getAttr(arr[3]), entity.getAttr(arr[3]))){
            return;
        }

        throw new EntityValidationException(property.getName(), property.getLabel() + "不允许重复");

    }
}
