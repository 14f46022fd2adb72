/*
 * Writes the definitions of sixteen content models into the option table, one row per model, keyed
 * "model.<name>", with the whole definition stored as JSON in the value column. makeModels calls
 * the builder methods in turn. Each builder makes a Model with a table, a title, role-tagged
 * actions, optional list, search and query settings, and a list of Property form fields, then
 * encodes it and upserts its row. Links between models, such as article to category or role to
 * task, are stored only as model-name strings, so no builder reads another builder's row. The
 * option cache is cleared once the whole run returns.
 */
package net.norvedor.cpress;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.norvedor.cpress.common.Action;
import net.norvedor.cpress.common.StringUtils;
import net.norvedor.cpress.dto.Property;
import net.norvedor.cpress.entity.DataSource;
import net.norvedor.cpress.entity.Option;
import net.norvedor.cpress.model.Model;
import net.norvedor.cpress.model.Relationship;
import net.norvedor.sfdb.Db;
import net.norvedor.sfdb.Entity;
import net.norvedor.sfdb.SqlBuilder;

import org.springframework.cache.annotation.CacheEvict;
import org.springframework.stereotype.Service;

/**
 * A Spring bean with no fields, so each builder works only on local objects and the database, and
 * keeps no state between calls.
 */
@Service
public class Models {

    /**
     * Spring clears every entry of the "option" cache after makeModels returns normally, so later
     * reads see the new rows. If a builder throws, the rows written before it stay written and the
     * cache is not cleared. The annotation is only on this method, so calling a public builder
     * such as articleModel on its own updates that row but leaves the cache as it was.
     */
    @CacheEvict(cacheNames = "option", allEntries = true)
    public void makeModels() {
        // Each call writes a different key (model.user, model.adminMenu, model.role and so on),
        // and none reads another's row. The order here only decides which rows are already written
        // if a later call fails.
        userModel();
        adminMenuModel();
        roleModel();
        taskModel();
        secretModel();
        categoryModel();
        articlePhotoModel();
        articleModel();
        //多媒体附件
        attachmentModel();

        menuModel();
        pageModel();
        positionModel();
        tagModel();

        //广告信息
        bannerModel();

        //友情链接
        linkModel();

        signupModel();
    }

    /**
     * Builds a book model on its own book table, with two plain inputs. Create, update and delete
     * are tagged "super", and list is tagged "guest". Its storage step is the same as every other
     * builder's, except that it inserts through Option.class.
     */
    private void bookModel() {
        Model model = new Model();
        model.setName("book");
        model.setTable("book");
        model.setTitle("图书");
        // Double-brace initialisation makes an anonymous ArrayList subclass whose initializer adds
        // the actions. The two-argument Action form takes an action name and a role string.
        model.setActions(new ArrayList<Action>() {{
            add(new Action("create", "super"));
            add(new Action("update", "super"));
            add(new Action("delete", "super"));
            add(new Action("list", "guest"));
        }});
        List<Property> props = new ArrayList<>();
        props.add(Property.builder().name("name").label("名称").type("input").layout("bottom").status("normal").sort(0).dataSource(null).build());
        props.add(Property.builder().name("price").label("单价").type("input").layout("bottom").status("normal").sort(10).dataSource(null).build());
        model.setProps(props);
        // The whole Model, props included, becomes one JSON string. The row key adds a prefix to
        // the model name: "book" gives "model.book".
        String json = StringUtils.jsonEncode(model);
        String name = "model." + model.getName();
        Entity entity = Entity.create()
                .set("name", name)
                .set("value", json);

        // queryMap returns null when no option row has this name, and that chooses the insert.
        // Otherwise every row with this name is updated with the same name and the new JSON. So
        // running makeModels again replaces a definition instead of adding a second row for it.
        Map<String, Object> exists = Db.use().queryMap(SqlBuilder.table("option").where(Option::getName, "=", name).findOne());
        if(exists == null) {
            // Inserts through the Option entity class, while most other builders pass the table
            // name "option".
            Db.use().insert(Option.class, entity);
        } else {
            Db.use().execute(SqlBuilder.table("option").where(Option::getName, "=", name).update(entity));
        }
    }

    /**
     * Article：Model
     */
    public void articleModel() {
        // Article records go in the shared document table, together with attachment, articlePhoto,
        // banner, link, signup, page and secret. The stored key and rules such as
        // unique:article:name:id refer to the model name "article", not the table name.
        Model model = new Model();
        model.setName("article");
        model.setTitle("文章");
        model.setTable("document");
        // All four actions use the three-argument form with the "user" role, list included. The
        // third value is the model's own name, and this holds for every three-argument Action in
        // this class.
        model.setActions(new ArrayList<Action>() {{
            add(new Action("create", "user", "article"));
            add(new Action("update", "user", "article"));
            add(new Action("delete", "user", "article"));
            add(new Action("list", "user", "article"));
        }});

        // Columns for the management list. Each Entity pairs a field name with the title shown for
        // it, and they are kept in the order added, starting with id and ending with createdAt.
        model.setManageList(new ArrayList<Entity>(){{
            add(Entity.of("name", "id", "title", "ID"));
            add(Entity.of("name", "name", "title", "标题"));
            add(Entity.of("name", "category", "title", "分类"));
            add(Entity.of("name", "tags", "title", "标签"));
            add(Entity.of("name", "user", "title", "作者"));
            add(Entity.of("name", "createdAt", "title", "录入时间"));
        }});

        // Each query entry has the form field:operators, with the operators split by a pipe, so
        // "name:eq|like" lists both eq and like for name. The dotted fields category.name,
        // positions.id and tags.name go through the category, positions and tags relationship
        // props defined below.
        model.setQuery(new ArrayList<String>(){{
            add("name:eq|like");
            add("slug:eq");
            add("categoryId:eq");
            add("category.name:eq");
            add("positions.id:eq");
            add("tags.name:eq");
            add("status:eq|in");
        }});

        // Search fields for the management screen. Its two dotted entries use the same
        // relationship paths as the query list above.
        model.setManageSearch(new ArrayList<Entity>(){{
            add(Entity.of("name", "name", "title", "标题"));
            add(Entity.of("name", "category.name", "title", "分类名称"));
            add(Entity.of("name", "tags.name", "title", "标签"));
        }});

        // The add order differs from the sort values, and several values are shared. For example,
        // endTime (75) is added before categoryId, category, viewCount, userId and user, which all
        // use 50. So the list order alone does not give the display order.
        List<Property> props = new ArrayList<>();
        // The rule string chains tokens split by pipes, and each token has arguments split by
        // colons. Here that is trim, then unique with the arguments article, name and id, then
        // min:2 and max:70.
        props.add(Property
                .builder()
                .name("name")
                .label("标题")
                .type("input")
                .layout("main")
                .status("normal")
                .rule("trim|unique:article:name:id|min:2|max:70")
                .sort(0)
                .dataSource(null)
                .build());

        // The slug rule puts convertEmptyToNull and nullable before unique:article:slug:id, so a
        // blank slug passes through those tokens before the unique check. The spec text describes
        // the slug as a URL-friendly form of the name, made of lowercase letters, digits and
        // hyphens.
        props.add(Property
                .builder()
                .name("slug")
                .label("别名")
                .spec("名称的 URL 友好版本，通常是小写字母、数字和中杠组成")
                .rule("trim|convertEmptyToNull|nullable|unique:article:slug:id")
                .type("input")
                .layout("right")
                .status("normal")
                .sort(10)
                .dataSource(null)
                .build());

        // Body text uses the editor type in the main layout. The summary that follows is a
        // bottom-layout textarea.
        props.add(Property.builder().name("content").label("内容").type("editor").layout("main").status("normal").sort(20).dataSource(null).build());
        props.add(Property.builder().name("summary").label("文章摘要").type("textarea").layout("bottom").status("normal").sort(30).dataSource(null).build());
        // publishAt is a datetime input carrying dataType Date. startTime and endTime below carry
        // the same dataType.
        props.add(Property.builder().name("publishAt").label("发布时间").type("datetime").layout("bottom").status("normal").dataType("Date").sort(40).dataSource(null).build());

        props.add(Property.builder().name("seoKeywords").label("SeoKeywords").type("textarea").layout("bottom").status("normal").sort(45).dataSource(null).build());
        props.add(Property.builder().name("seoDescription").label("SeoDescription").type("textarea").layout("bottom").status("normal").sort(46).dataSource(null).build());

        // location, startTime and endTime are labelled as an event's place, start time and end
        // time. They sit in the bottom layout at sorts 60, 70 and 75.
        props.add(Property.builder().name("location").label("事件地点").type("input").layout("bottom").status("normal").sort(60).dataSource(null).build());
        props.add(Property.builder().name("startTime").label("开始时间").type("input").layout("bottom").status("normal").type("datetime").dataType("Date").sort(70).dataSource(null).build());
        props.add(Property.builder().name("endTime").label("结束时间").type("input").layout("bottom").status("normal").type("datetime").dataType("Date").sort(75).dataSource(null).build());

        // categoryId is the hidden stored key behind the visible category picker below. Its rule
        // trims it, marks it required and checks it with exists:category:id, and dataType Long
        // gives its type. It is the only required field in this model.
        props.add(Property.builder().name("categoryId").label("分类").type("radio").layout("right").status("hidden").rule("trim|required|exists:category:id").sort(50).dataType("Long").build());
        // The visible tree picker for the same category. It has a belongsTo relationship to the
        // category model and takes its options from the category provider, with an empty condition
        // string.
        props.add(Property
                .builder()
                .name("category")
                .label("分类")
                .type("treeSelect")
                .layout("right")
                .status("normal")
                .relationship(Relationship.builder().type("belongsTo").model("category").build())
                .sort(50).dataSource(DataSource.builder().provider("category").condition("").build()).build());

        // viewCount is hidden and tagged acquisition "biz". userId below is tagged "uid" instead,
        // so the two hidden fields carry different acquisition values.
        props.add(Property.builder().name("viewCount").label("阅读量").type("input").layout("right").status("hidden").acquisition("biz").dataType("Long").sort(50).build());

        // The creator id is hidden and tagged acquisition "uid". The user prop that follows is the
        // belongsTo relationship to the user model, with options from the user provider.
        props.add(Property.builder().name("userId").label("创建人").type("input").layout("right").status("hidden").acquisition("uid").dataType("Long").sort(50).build());

        props.add(Property.builder().name("user").label("用户").type("input").layout("right").status("hidden").relationship(Relationship.builder().type("belongsTo").model("user").build()).sort(50).dataSource(DataSource.builder().provider("user").condition("").build()).build());

        // hasMany to articlePhoto. The articlePhoto model defines a hidden articleId Long field as
        // the other side of this relationship, so one article can list many photo records.
        props.add(Property
                .builder()
                .name("photos")
                .label("相册")
                .type("album")
                .layout("right")
                .status("normal")
                .relationship(Relationship.builder().type("hasMany").model("articlePhoto").build())
                .sort(150)
                .build());

        // belongsToMany to the tag model, with no data source. The positions prop below gives its
        // own belongsToMany a position provider.
        props.add(Property
                .builder()
                .name("tags")
                .label("标签")
                .type("tag")
                .layout("right")
                .status("normal")
                .relationship(Relationship.builder().type("belongsToMany").model("tag").build())
                .sort(76)
                .dataSource(null)
                .build());

        // Hidden cover key. convertEmptyToNull and nullable come before exists:attachment:id, so,
        // unlike categoryId, it has no required token. It is paired with the visible cover prop,
        // and both use sort 70.
        props.add(Property
                .builder()
                .name("coverId")
                .label("主图")
                .type("image")
                .layout("right")
                .status("hidden")
                .rule("convertEmptyToNull|nullable|exists:attachment:id")
                .dataType("Long")
                .sort(70)
                .build());
        // The visible cover image: a belongsTo relationship to the attachment model, with options
        // from the attachment provider.
        props.add(Property
                .builder()
                .name("cover")
                .label("主图")
                .type("image")
                .layout("right")
                .status("normal")
                .relationship(Relationship.builder().type("belongsTo").model("attachment").build())
                .sort(70)
                .dataSource(DataSource.builder().provider("attachment").condition("").build())
                .build());


        // Checkbox list for belongsToMany to the position model, with choices from the position
        // provider.
        props.add(Property
                .builder()
                .name("positions")
                .label("推荐位")
                .type("checkbox")
                .layout("right")
                .status("normal")
                .sort(80)
                .relationship(Relationship.builder().type("belongsToMany").model("position").build())
                .dataSource(DataSource.builder().provider("position").condition("").build())
                .build());

        // A free-text link field with dataType String and no rule.
        props.add(Property.builder().name("link").label("链接").type("input").layout("right").status("normal").dataType("String").sort(90).dataSource(null).build());


        model.setProps(props);

        // The same encode-and-upsert steps as every other builder, keyed "model.article".
        String json = StringUtils.jsonEncode(model);
        String name = "model." + model.getName();
        Entity entity = Entity.create()
                .set("name", name)
                .set("value", json);

        Map<String, Object> exists = Db.use().queryMap(SqlBuilder.table("option").where(Option::getName, "=", name).findOne());
        if(exists == null) {
            // Inserts by the table name "option". bookModel and taskModel pass Option.class at
            // this step instead.
            Db.use().insert("option", entity);
        } else {
            Db.use().execute(SqlBuilder.table("option").where(Option::getName, "=", name).update(entity));
        }



    }


    /**
     * Attachment：Model
     */
    public void attachmentModel() {

        // The model declares only create and list, both for the "user" role with no third
        // argument, and has no update or delete action.
        Model model = new Model();
        model.setName("attachment");
        model.setTitle("媒体附件");
        model.setTable("document");

        model.setActions(new ArrayList<Action>() {{
            add(new Action("create", "user"));
            add(new Action("list", "user"));
        }});

        List<Property> props = new ArrayList<>();
        props.add(Property.builder().name("name").label("标题").type("input").layout("main").status("normal").sort(0).dataSource(null).build());
        props.add(Property.builder().name("slug").label("别名").type("input").layout("main").status("normal").sort(10).dataSource(null).build());
        props.add(Property.builder().name("content").label("内容").type("editor").layout("main").status("normal").sort(20).dataSource(null).build());
        props.add(Property.builder().name("summary").label("文章摘要").type("textarea").layout("bottom").status("normal").sort(30).dataSource(null).build());

        // status is hidden and tagged acquisition "biz", like the article's viewCount, and is the
        // last field, at sort 100.
        props.add(Property.builder().name("status").label("状态").type("input").layout("bottom").status("hidden").acquisition("biz").dataType("String").sort(100).dataSource(null).build());

        model.setProps(props);


        String json = StringUtils.jsonEncode(model);
        String name = "model." + model.getName();
        Entity entity = Entity.create()
                .set("name", name)
                .set("value", json);

        Map<String, Object> exists = Db.use().queryMap(SqlBuilder.table("option").where(Option::getName, "=", name).findOne());
        if(exists == null) {
            Db.use().insert("option", entity);
        } else {
            Db.use().execute(SqlBuilder.table("option").where(Option::getName, "=", name).update(entity));
        }

    }

    /**
     * ArticlePhoto：Model
     */
    public void articlePhotoModel() {
        // Unlike every other builder in this class, this one declares no actions and no list,
        // search or query settings.
        Model model = new Model();
        model.setName("articlePhoto");
        model.setTitle("文章关联的图片");
        model.setTable("document");
        List<Property> props = new ArrayList<>();
        props.add(Property.builder().name("name").label("标题").type("input").layout("main").status("normal").sort(0).dataSource(null).build());
        // articleId is a hidden Long that shares sort 0 with name. It is the field that matches
        // the article model's photos hasMany relationship.
        props.add(Property.builder().name("articleId").dataType("Long").label("文章").type("input").layout("main").status("hidden").sort(0).dataSource(null).build());
        // fileKey is hidden and shares sort 20 with the visible content field, which is labelled
        // as the file name.
        props.add(Property.builder().name("fileKey").label("fileKey").type("input").layout("main").status("hidden").sort(20).dataSource(null).build());
        props.add(Property.builder().name("content").label("文件名").type("input").layout("main").status("normal").sort(20).dataSource(null).build());
        model.setProps(props);


        String json = StringUtils.jsonEncode(model);
        String name = "model." + model.getName();
        Entity entity = Entity.create()
                .set("name", name)
                .set("value", json);

        Map<String, Object> exists = Db.use().queryMap(SqlBuilder.table("option").where(Option::getName, "=", name).findOne());
        if(exists == null) {
            Db.use().insert("option", entity);
        } else {
            Db.use().execute(SqlBuilder.table("option").where(Option::getName, "=", name).update(entity));
        }
    }

    /**
     * Create, update and delete need "user" and carry "banner" as the third value. list uses the
     * two-argument form with "guest", the same as linkModel.
     */
    public void bannerModel() {
        Model model = new Model();
        model.setName("banner");
        model.setTitle("广告");
        model.setTable("document");
        model.setActions(new ArrayList<Action>() {{
            add(new Action("create", "user", "banner"));
            add(new Action("update", "user", "banner"));
            add(new Action("delete", "user", "banner"));
            add(new Action("list", "guest"));
        }});

        List<Property> props = new ArrayList<>();
        props.add(Property.builder().name("name").label("标题").type("input").layout("bottom").status("normal").sort(0).dataSource(null).build());
        props.add(Property.builder().name("url").label("链接").type("input").layout("bottom").status("normal").sort(25).dataSource(null).build());
        props.add(Property.builder().name("summary").label("描述").type("textarea").layout("bottom").status("normal").sort(30).dataSource(null).build());
        // A free-text flag in the right-hand column, with no data source set.
        props.add(Property.builder().name("flag").label("标识").type("input").layout("right").status("normal").sort(50).build());

        // Hidden cover key with dataType Long, but with no rule string, unlike the article and
        // category coverId. It uses sort 70, while the visible cover below uses 50.
        props.add(Property.builder().name("coverId").label("图片").type("image").layout("right").dataType("Long").status("hidden").sort(70).build());
        // The visible banner image: belongsTo to the attachment model, with options from the
        // attachment provider.
        props.add(Property
                .builder()
                .name("cover")
                .label("缩略图")
                .type("image")
                .layout("right")
                .status("normal")
                .relationship(Relationship.builder().type("belongsTo").model("attachment").build())
                .dataSource(DataSource.builder().provider("attachment").condition("").build())
                .sort(50)
                .build());


        model.setProps(props);

        String json = StringUtils.jsonEncode(model);
        String name = "model." + model.getName();
        Entity entity = Entity.create()
                .set("name", name)
                .set("value", json);

        Map<String, Object> exists = Db.use().queryMap(SqlBuilder.table("option").where(Option::getName, "=", name).findOne());
        if(exists == null) {
            Db.use().insert("option", entity);
        } else {
            Db.use().execute(SqlBuilder.table("option").where(Option::getName, "=", name).update(entity));
        }
    }

    /**
     * Same action layout as bannerModel: writes need "user" with "link" as the third value, and
     * list is open to "guest". The fields are plain text, plus an Integer sort field.
     */
    public void linkModel() {
        Model model = new Model();
        model.setName("link");
        model.setTitle("友情链接");
        model.setTable("document");
        model.setActions(new ArrayList<Action>() {{
            add(new Action("create", "user", "link"));
            add(new Action("update", "user", "link"));
            add(new Action("delete", "user", "link"));
            add(new Action("list", "guest"));
        }});

        List<Property> props = new ArrayList<>();
        props.add(Property.builder().name("name").label("标题").type("input").layout("bottom").status("normal").sort(0).dataSource(null).build());
        props.add(Property.builder().name("url").label("链接").type("input").layout("bottom").status("normal").sort(25).dataSource(null).build());
        props.add(Property.builder().name("summary").label("描述").type("textarea").layout("bottom").status("normal").sort(30).dataSource(null).build());
        // The field named "sort" is an Integer value that each link record stores. Its builder
        // call sort(50) is separate: it only places the field among the props.
        props.add(Property.builder().name("sort").label("排序").type("input").layout("bottom").dataType("Integer").status("normal").sort(50).dataSource(null).build());

        // The flag shares sort 50 with the sort field above but goes in the right-hand layout.
        props.add(Property.builder().name("flag").label("标识").type("input").layout("right").status("normal").sort(50).build());

        model.setProps(props);

        String json = StringUtils.jsonEncode(model);
        String name = "model." + model.getName();
        Entity entity = Entity.create()
                .set("name", name)
                .set("value", json);

        Map<String, Object> exists = Db.use().queryMap(SqlBuilder.table("option").where(Option::getName, "=", name).findOne());
        if(exists == null) {
            Db.use().insert("option", entity);
        } else {
            Db.use().execute(SqlBuilder.table("option").where(Option::getName, "=", name).update(entity));
        }
    }

    /**
     * 申请表
     */
    public void signupModel() {
        // Application form on the document table. create is for "guest" with no third value,
        // delete needs "user", and list is declared for "guest" with "signup" as the third value.
        Model model = new Model();
        model.setName("signup");
        model.setTitle("申请表");
        model.setTable("document");

        // Management columns: id, name, mobile, sex, title, company and createdAt, kept in the
        // order added.
        model.setManageList(new ArrayList<Entity>(){{
            add(Entity.of("name", "id", "title", "ID"));
            add(Entity.of("name", "name", "title", "姓名"));
            add(Entity.of("name", "mobile", "title", "手机"));
            add(Entity.of("name", "sex", "title", "性别"));
            add(Entity.of("name", "title", "title", "职务/职称"));
            add(Entity.of("name", "company", "title", "机构"));
            add(Entity.of("name", "createdAt", "title", "录入时间"));
        }});

        // name takes eq or like, and mobile only eq, so the query list offers no other filters.
        model.setQuery(new ArrayList<String>(){{
            add("name:eq|like");
            add("mobile:eq");
        }});

        model.setActions(new ArrayList<Action>() {{
            add(new Action("create", "guest"));
            add(new Action("delete", "user", "signup"));
            add(new Action("list", "guest", "signup"));
        }});

        List<Property> props = new ArrayList<>();
        // name is the only field with a rule: trim, then min:2 and max:70. Every other signup
        // field has none.
        props.add(Property.builder().name("name").label("姓名").type("input").rule("trim|min:2|max:70").layout("bottom").status("normal").sort(0).dataSource(null).build());
        props.add(Property.builder().name("sex").label("性别").type("radio").layout("bottom").status("normal").sort(25).dataSource(null).build());
        props.add(Property.builder().name("year").label("出生年月").type("input").layout("bottom").status("normal").sort(30).dataSource(null).build());


        // The contact and organisation fields all share sort 50, so their relative order depends
        // on the add order. referrer at 60 is the only one after them.
        props.add(Property.builder().name("title").label("职务/职称").type("input").layout("bottom").status("normal").sort(50).build());
        props.add(Property.builder().name("email").label("电子邮箱").type("input").layout("bottom").status("normal").sort(50).build());
        props.add(Property.builder().name("mobile").label("手机").type("input").layout("bottom").status("normal").sort(50).build());
        props.add(Property.builder().name("phone").label("座机").type("input").layout("bottom").status("normal").sort(50).build());
        props.add(Property.builder().name("fax").label("传真").type("input").layout("bottom").status("normal").sort(50).build());
        props.add(Property.builder().name("company").label("单位").type("input").layout("bottom").status("normal").sort(50).build());
        props.add(Property.builder().name("postCode").label("邮政编码").type("input").layout("bottom").status("normal").sort(50).build());
        props.add(Property.builder().name("address").label("通讯地址").type("input").layout("bottom").status("normal").sort(50).build());
        props.add(Property.builder().name("intro").label("个人简介").type("textarea").layout("bottom").status("normal").sort(50).build());
        props.add(Property.builder().name("job").label("所在机购重点工作介绍").type("textarea").layout("bottom").status("normal").sort(50).build());
        props.add(Property.builder().name("referrer").label("推荐人/推荐单位").type("input").layout("bottom").status("normal").sort(60).build());

        model.setProps(props);

        String json = StringUtils.jsonEncode(model);
        String name = "model." + model.getName();
        Entity entity = Entity.create()
                .set("name", name)
                .set("value", json);

        Map<String, Object> exists = Db.use().queryMap(SqlBuilder.table("option").where(Option::getName, "=", name).findOne());
        if(exists == null) {
            Db.use().insert("option", entity);
        } else {
            Db.use().execute(SqlBuilder.table("option").where(Option::getName, "=", name).update(entity));
        }
    }

    public void menuModel() {

        // Navigation entries go in the term table, which position, tag, category and adminMenu
        // also use.
        Model model = new Model();
        model.setName("menu");
        model.setTable("term");
        model.setTitle("导航");
        model.setActions(new ArrayList<Action>() {{
            add(new Action("create", "user", "menu"));
            add(new Action("update", "user", "menu"));
            add(new Action("delete", "user", "menu"));
            add(new Action("list", "user", "menu"));
        }});

        List<Property> props = new ArrayList<>();
        props.add(Property.builder().name("name").label("标题").type("input").layout("bottom").status("normal").sort(0).dataSource(null).build());

        // menuType is a select whose options come from the inline data list, not from another
        // model. Each map gives a display name and an id: category, page, article, link or none.
        props.add(Property.builder()
                .name("menuType")
                .label("类型")
                .type("select")
                .layout("bottom")
                .status("normal")
                .sort(40)
                .dataSource(DataSource
                        .builder()
                        .provider("dataList")
                        .data(new ArrayList<Map<String, String>>(){{
                            // Each option is a double-brace anonymous HashMap holding exactly the
                            // two keys name and id.
                            add(new HashMap<String, String>(){{
                                put("name", "分类");
                                put("id", "category");

                            }});
                            add(new HashMap<String, String>(){{
                                put("name", "页面");
                                put("id", "page");

                            }});
                            add(new HashMap<String, String>(){{
                                put("name", "文章");
                                put("id", "article");

                            }});
                            add(new HashMap<String, String>(){{
                                put("name", "链接");
                                put("id", "link");
                            }});
                            add(new HashMap<String, String>(){{
                                put("name", "[无]");
                                put("id", "none");
                            }});
                        }})
                        .build())
                .build());

        // The spec says menuDetail holds the category id, page id or article id, or the URL that
        // matches the chosen menuType, so it is read according to that choice. It is plain input
        // with no rule.
        props.add(Property.builder()
                .name("menuDetail")
                .label("目标")
                .spec("类型对应的分类ID、页面ID、文章ID或链接URL")
                .type("input")
                .layout("bottom")
                .status("normal")
                .sort(60)
                .dataSource(null)
                .build());

        // defaultValue is the string "100", while dataType marks the field as Integer. The spec
        // says smaller values sort first.
        props.add(Property
                .builder()
                .name("sort")
                .label("排序")
                .spec("值越小越靠前")
                .defaultValue("100")
                .type("input")
                .layout("bottom")
                .dataType("Integer")
                .status("normal")
                .sort(90)
                .dataSource(null)
                .build());
        // parentId picks from the menu provider, which is this model's own name, so parents are
        // menu entries. The rule ends in nullable:0, and the spec says a top-level entry has the
        // value 0.
        props.add(Property.builder()
                .name("parentId")
                .label("父级")
                .type("treeSelect")
                .layout("bottom")
                .status("normal")
                .dataType("Long")
                .rule("trim|convertEmptyToNull|nullable:0")
                .spec("顶级分类值为0")
                .sort(30)
                .dataSource(DataSource.builder().provider("menu").condition("").build())
                .build());

        model.setProps(props);


        String json = StringUtils.jsonEncode(model);
        String name = "model." + model.getName();
        Entity entity = Entity.create()
                .set("name", name)
                .set("value", json);

        Map<String, Object> exists = Db.use().queryMap(SqlBuilder.table("option").where(Option::getName, "=", name).findOne());
        if(exists == null) {
            Db.use().insert("option", entity);
        } else {
            Db.use().execute(SqlBuilder.table("option").where(Option::getName, "=", name).update(entity));
        }
    }

    /**
     * Writes need "user" with "position" as the third value. list uses the two-argument form with
     * "user".
     */
    public void positionModel() {

        Model model = new Model();
        model.setName("position");
        model.setTable("term");
        model.setTitle("推荐位");
        model.setActions(new ArrayList<Action>() {{
            add(new Action("create", "user", "position"));
            add(new Action("update", "user", "position"));
            add(new Action("delete", "user", "position"));
            add(new Action("list", "user"));
        }});

        List<Property> props = new ArrayList<>();
        props.add(Property.builder().name("name").label("名字").type("input").layout("bottom").status("normal").sort(0).dataSource(null).build());
        // The slug here has no rule and sits in the bottom layout, unlike the article slug.
        props.add(Property.builder().name("slug").label("别名").type("input").layout("bottom").status("normal").sort(10).dataSource(null).build());

        model.setProps(props);


        String json = StringUtils.jsonEncode(model);
        String name = "model." + model.getName();
        Entity entity = Entity.create()
                .set("name", name)
                .set("value", json);

        Map<String, Object> exists = Db.use().queryMap(SqlBuilder.table("option").where(Option::getName, "=", name).findOne());
        if(exists == null) {
            Db.use().insert("option", entity);
        } else {
            Db.use().execute(SqlBuilder.table("option").where(Option::getName, "=", name).update(entity));
        }
    }

    /**
     * The smallest model: one name field. Its actions follow the same pattern as positionModel.
     */
    public void tagModel() {

        Model model = new Model();
        model.setName("tag");
        model.setTable("term");
        model.setTitle("标签");
        model.setActions(new ArrayList<Action>() {{
            add(new Action("create", "user", "tag"));
            add(new Action("update", "user", "tag"));
            add(new Action("delete", "user", "tag"));
            add(new Action("list", "user"));
        }});

        List<Property> props = new ArrayList<>();
        props.add(Property.builder().name("name").label("名字").type("input").layout("bottom").status("normal").sort(0).dataSource(null).build());

        model.setProps(props);

        String json = StringUtils.jsonEncode(model);
        String name = "model." + model.getName();
        Entity entity = Entity.create()
                .set("name", name)
                .set("value", json);

        Map<String, Object> exists = Db.use().queryMap(SqlBuilder.table("option").where(Option::getName, "=", name).findOne());
        if(exists == null) {
            Db.use().insert("option", entity);
        } else {
            Db.use().execute(SqlBuilder.table("option").where(Option::getName, "=", name).update(entity));
        }
    }
    /**
     * Pages are documents. All four actions need "user" and carry "page" as the third value.
     */
    public void pageModel() {
        Model model = new Model();
        model.setName("page");
        model.setTable("document");
        model.setTitle("页面");
        model.setActions(new ArrayList<Action>() {{
            add(new Action("create", "user", "page"));
            add(new Action("update", "user", "page"));
            add(new Action("delete", "user", "page"));
            add(new Action("list", "user", "page"));
        }});

        List<Property> props = new ArrayList<>();
        props.add(Property.builder().name("name").label("标题").type("input").layout("main").status("normal").sort(0).dataSource(null).build());
        props.add(Property.builder().name("slug").label("别名").type("input").layout("right").status("normal").sort(50).dataSource(null).build());

        props.add(Property.builder().name("content").label("内容").type("editor").layout("main").status("normal").sort(20).dataSource(null).build());

        props.add(Property.builder().name("summary").label("文章摘要").type("textarea").layout("bottom").status("normal").sort(30).dataSource(null).build());

        // seoKeywords and seoDescription share sort 40, so the add order decides which of them
        // comes first.
        props.add(Property.builder().name("seoKeywords").label("SeoKeywords").type("textarea").layout("bottom").status("normal").sort(40).dataSource(null).build());
        props.add(Property.builder().name("seoDescription").label("SeoDescription").type("textarea").layout("bottom").status("normal").sort(40).dataSource(null).build());

        // parentId is a plain select from the page provider, not a tree picker. It defaults to "0"
        // and uses the nullable:0 rule, as menu and category do.
        props.add(Property.builder()
                .name("parentId")
                .label("父级")
                .type("select")
                .layout("right")
                .rule("trim|convertEmptyToNull|nullable:0")
                .status("normal")
                .defaultValue("0")
                .dataType("Long")
                .sort(50)
                .dataSource(DataSource.builder().provider("page").condition("").build()).build());

        model.setProps(props);

        String json = StringUtils.jsonEncode(model);
        String name = "model." + model.getName();
        Entity entity = Entity.create()
                .set("name", name)
                .set("value", json);

        Map<String, Object> exists = Db.use().queryMap(SqlBuilder.table("option").where(Option::getName, "=", name).findOne());
        if(exists == null) {
            Db.use().insert("option", entity);
        } else {
            Db.use().execute(SqlBuilder.table("option").where(Option::getName, "=", name).update(entity));
        }
    }

    /**
     * Categories share the term table. The category provider used by this model's parent picker is
     * also what the article's category picker reads.
     */
    public void categoryModel() {
        Model model = new Model();
        model.setName("category");
        model.setTable("term");
        model.setTitle("分类");
        model.setActions(new ArrayList<Action>() {{
            add(new Action("create", "user", "category"));
            add(new Action("update", "user", "category"));
            add(new Action("delete", "user", "category"));
            add(new Action("list", "user"));
        }});

        List<Property> props = new ArrayList<>();
        props.add(Property.builder().name("name").label("标题").type("input").layout("bottom").status("normal").sort(0).build());
        props.add(Property
                .builder()
                .name("slug")
                .label("别名")
                .spec("名称的 URL 友好版本，通常是小写字母、数字和中杠组成")
                .type("input")
                .layout("bottom")
                .status("normal")
                .sort(10)
                .build());

        // The sort field is an Integer whose spec says from small to large. Unlike the menu sort,
        // it has no default value.
        props.add(Property.builder().name("sort").label("排序").spec("从小到大").type("input").layout("bottom").status("normal").dataType("Integer").sort(11).build());

        // parentId is a tree picker over the category provider. Its rule and spec make 0 the top
        // level, as in the menu model.
        props.add(Property.builder()
                .name("parentId")
                .label("父级")
                .type("treeSelect")
                .layout("bottom")
                .status("normal")
                .dataType("Long")
                .rule("trim|convertEmptyToNull|nullable:0")
                .spec("顶级分类值为0")
                .sort(30)
                .dataSource(DataSource.builder().provider("category").condition("").build())
                .build());

        // Hidden cover key with the same optional exists:attachment:id rule as the article model.
        // It uses sort 70, while the visible cover below uses 50.
        props.add(Property
                .builder()
                .name("coverId")
                .label("主图")
                .type("image")
                .layout("right")
                .status("hidden")
                .rule("convertEmptyToNull|nullable|exists:attachment:id")
                .dataType("Long")
                .sort(70)
                .build());
        props.add(Property
                .builder()
                .name("cover")
                .label("主图")
                .type("image")
                .layout("right")
                .status("normal")
                .relationship(Relationship.builder().type("belongsTo").model("attachment").build())
                .sort(50)
                .dataSource(DataSource.builder().provider("attachment").condition("").build())
                .build());
        model.setProps(props);

        String json = StringUtils.jsonEncode(model);
        String name = "model." + model.getName();
        Entity entity = Entity.create()
                .set("name", name)
                .set("value", json);

        Map<String, Object> exists = Db.use().queryMap(SqlBuilder.table("option").where(Option::getName, "=", name).findOne());
        if(exists == null) {
            Db.use().insert("option", entity);
        } else {
            Db.use().execute(SqlBuilder.table("option").where(Option::getName, "=", name).update(entity));
        }

    }

    /**
     * The task model has its own task table and is titled as a permission. Its code field holds
     * the identifiers that the adminMenu task field's spec asks to be entered as a comma-separated
     * list.
     */
    private void taskModel() {
        Model model = new Model();
        model.setName("task");
        model.setTable("task");
        model.setTitle("权限");
        model.setActions(new ArrayList<Action>() {{
            add(new Action("create", "user", "task"));
            add(new Action("update", "user", "task"));
            add(new Action("delete", "user", "task"));
            add(new Action("list", "user", "task"));
        }});

        List<Property> props = new ArrayList<>();
        props.add(Property.builder().name("name").label("权限名称").type("input").layout("bottom").status("normal").sort(0).dataSource(null).build());
        props.add(Property.builder().name("code").label("任务识别码").type("input").layout("bottom").status("normal").sort(10).dataSource(null).build());

        model.setProps(props);

        String json = StringUtils.jsonEncode(model);
        String name = "model." + model.getName();
        Entity entity = Entity.create()
                .set("name", name)
                .set("value", json);

        Map<String, Object> exists = Db.use().queryMap(SqlBuilder.table("option").where(Option::getName, "=", name).findOne());
        if(exists == null) {
            // Inserts through Option.class, the same as bookModel.
            Db.use().insert(Option.class, entity);
        } else {
            Db.use().execute(SqlBuilder.table("option").where(Option::getName, "=", name).update(entity));
        }
    }

    /**
     * Users have their own table. All actions need "user" with "user" as the third value.
     */
    public void userModel() {
        Model model = new Model();
        model.setName("user");
        model.setTable("user");
        model.setTitle("用户");
        model.setActions(new ArrayList<Action>() {{
            add(new Action("create", "user", "user"));
            add(new Action("update", "user", "user"));
            add(new Action("delete", "user", "user"));
            add(new Action("list", "user", "user"));
        }});

        List<Property> props = new ArrayList<>();
        props.add(Property.builder().name("account").label("帐号").type("input").layout("bottom").status("normal").sort(0).dataSource(null).build());
        props.add(Property.builder().name("name").label("姓名").type("input").layout("bottom").status("normal").sort(10).dataSource(null).build());
        props.add(Property.builder().name("mobile").label("手机号").type("input").layout("bottom").status("normal").sort(30).dataSource(null).build());
        // belongsToMany to the role model, shown as checkboxes filled from the role provider.
        // Together with the role model's tasks, this links each user to tasks through roles.
        props.add(Property
                .builder()
                .name("roles")
                .label("角色")
                .type("checkbox")
                .layout("right")
                .status("normal")
                .sort(80)
                .relationship(Relationship.builder().type("belongsToMany").model("role").build())
                .dataSource(DataSource.builder().provider("role").condition("").build())
                .build());

        model.setProps(props);

        String json = StringUtils.jsonEncode(model);
        String name = "model." + model.getName();
        Entity entity = Entity.create()
                .set("name", name)
                .set("value", json);

        Map<String, Object> exists = Db.use().queryMap(SqlBuilder.table("option").where(Option::getName, "=", name).findOne());
        if(exists == null) {
            Db.use().insert("option", entity);
        } else {
            Db.use().execute(SqlBuilder.table("option").where(Option::getName, "=", name).update(entity));
        }
    }

    /**
     * Admin menu entries: create, update and delete are tagged "super", and list is tagged
     * "admin". All use the two-argument form.
     */
    public void adminMenuModel() {
        Model model = new Model();
        model.setName("adminMenu");
        model.setTable("term");
        model.setTitle("菜单");
        model.setActions(new ArrayList<Action>() {{
            add(new Action("create", "super"));
            add(new Action("update", "super"));
            add(new Action("delete", "super"));
            add(new Action("list", "admin"));
        }});

        model.setManageList(new ArrayList<Entity>(){{
            add(Entity.of("name", "id", "title", "ID"));
            add(Entity.of("name", "name", "title", "标题"));
            add(Entity.of("name", "sort", "title", "排序值"));
            add(Entity.of("name", "createdAt", "title", "录入时间"));
        }});

        List<Property> props = new ArrayList<>();
        props.add(Property.builder().name("name").label("标题").type("input").layout("bottom").status("normal").sort(0).dataSource(null).build());
        // The field is named slug but labelled as a link, and it has no rule.
        props.add(Property.builder().name("slug").label("链接").type("input").layout("bottom").status("normal").sort(10).dataSource(null).build());



        props.add(Property
                .builder()
                .name("sort")
                .label("排序")
                .spec("值越小越靠前")
                .defaultValue("100")
                .type("input")
                .layout("bottom")
                .dataType("Integer")
                .status("normal")
                .sort(90)
                .dataSource(null)
                .build());

        // Tree picker over the adminMenu provider, so parents are other admin menu entries. The
        // top level is 0, per the rule and spec.
        props.add(Property.builder()
                .name("parentId")
                .label("父级")
                .type("treeSelect")
                .layout("bottom")
                .status("normal")
                .dataType("Long")
                .rule("trim|convertEmptyToNull|nullable:0")
                .spec("顶级分类值为0")
                .sort(30)
                .dataSource(DataSource.builder().provider("adminMenu").condition("").build())
                .build());

        // Free text whose spec asks for several codes separated by commas. It is not a
        // relationship, so nothing here checks the codes against the task model.
        props.add(Property
                .builder()
                .name("task")
                .label("任务")
                .type("input")
                .layout("bottom")
                .status("normal")
                .spec("多个code之间用英文逗号隔开")
                .sort(50)
                .dataSource(null)
                .build());

        model.setProps(props);


        String json = StringUtils.jsonEncode(model);
        String name = "model." + model.getName();
        Entity entity = Entity.create()
                .set("name", name)
                .set("value", json);

        Map<String, Object> exists = Db.use().queryMap(SqlBuilder.table("option").where(Option::getName, "=", name).findOne());
        if(exists == null) {
            Db.use().insert("option", entity);
        } else {
            Db.use().execute(SqlBuilder.table("option").where(Option::getName, "=", name).update(entity));
        }
    }

    /**
     * list is tagged "admin" with no third value, while create, update and delete need "user" with
     * "role" as the third value.
     */
    public void roleModel() {

        Model model = new Model();
        model.setName("role");
        model.setTable("role");
        model.setTitle("角色");
        model.setActions(new ArrayList<Action>() {{
            add(new Action("create", "user", "role"));
            add(new Action("update", "user", "role"));
            add(new Action("delete", "user", "role"));
            add(new Action("list", "admin"));
        }});

        List<Property> props = new ArrayList<>();
        props.add(Property.builder().name("name").label("名字").type("input").layout("bottom").status("normal").sort(0).dataSource(null).build());
        // code shares sort 0 with name, so the add order puts name first.
        props.add(Property.builder().name("code").label("角色识别码").type("input").layout("bottom").status("normal").sort(0).dataSource(null).build());
        props.add(Property.builder().name("spec").label("说明").type("input").layout("bottom").status("normal").sort(10).dataSource(null).build());

        // belongsToMany to the task model, shown as checkboxes filled from the task provider.
        props.add(Property
                .builder()
                .name("tasks")
                .label("权限")
                .type("checkbox")
                .layout("right")
                .status("normal")
                .sort(80)
                .relationship(Relationship.builder().type("belongsToMany").model("task").build())
                .dataSource(DataSource.builder().provider("task").condition("").build())
                .build());

        model.setProps(props);

        String json = StringUtils.jsonEncode(model);
        String name = "model." + model.getName();
        Entity entity = Entity.create()
                .set("name", name)
                .set("value", json);

        Map<String, Object> exists = Db.use().queryMap(SqlBuilder.table("option").where(Option::getName, "=", name).findOne());
        if(exists == null) {
            Db.use().insert("option", entity);
        } else {
            Db.use().execute(SqlBuilder.table("option").where(Option::getName, "=", name).update(entity));
        }
    }

    /**
     * Every action is tagged "super" with no third value. It is the only model in this class whose
     * list is tagged "super".
     */
    public void secretModel() {
        Model model = new Model();
        model.setName("secret");
        model.setTable("document");
        model.setTitle("密钥");
        model.setActions(new ArrayList<Action>() {{
            add(new Action("create", "super"));
            add(new Action("update", "super"));
            add(new Action("delete", "super"));
            add(new Action("list", "super"));
        }});

        List<Property> props = new ArrayList<>();
        props.add(Property.builder().name("name").label("名字").type("input").layout("bottom").status("normal").dataType("String").sort(0).dataSource(null).build());
        // The userId here is a plain Long input with no relationship or acquisition tag, unlike
        // the article's creator id.
        props.add(Property.builder().name("userId").label("用户").type("input").layout("bottom").status("normal").dataType("Long").sort(0).dataSource(null).build());
        // accessKey and accessSecret are plain String inputs with no rule, at sorts 10 and 20.
        props.add(Property.builder().name("accessKey").label("accessKey").type("input").layout("bottom").status("normal").dataType("String").sort(10).dataSource(null).build());

        props.add(Property.builder().name("accessSecret").label("accessSecret").type("input").layout("bottom").status("normal").dataType("String").sort(20).dataSource(null).build());

        props.add(Property.builder().name("remark").label("备注").type("input").layout("bottom").status("normal").dataType("String").sort(30).dataSource(null).build());



        model.setProps(props);

        // The same encode-and-upsert steps as every other builder, keyed "model.secret".
        String json = StringUtils.jsonEncode(model);
        String name = "model." + model.getName();
        Entity entity = Entity.create()
                .set("name", name)
                .set("value", json);

        Map<String, Object> exists = Db.use().queryMap(SqlBuilder.table("option").where(Option::getName, "=", name).findOne());
        if(exists == null) {
            Db.use().insert("option", entity);
        } else {
            Db.use().execute(SqlBuilder.table("option").where(Option::getName, "=", name).update(entity));
        }
    }
}
