CREATE TABLE `option` (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    name VARCHAR(191) NOT NULL UNIQUE,
    value TEXT
);

CREATE TABLE `user` (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    account VARCHAR(64),
    name VARCHAR(64),
    mobile VARCHAR(32),
    password_salt VARCHAR(64),
    password_hash VARCHAR(64),
    invite_code VARCHAR(64),
    status VARCHAR(16) NOT NULL DEFAULT 'normal',
    change_password_at DATETIME,
    created_at DATETIME,
    updated_at DATETIME
);

CREATE TABLE `role` (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    name VARCHAR(64),
    code VARCHAR(64),
    spec VARCHAR(255),
    created_at DATETIME,
    updated_at DATETIME
);

CREATE TABLE `task` (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    name VARCHAR(64),
    code VARCHAR(64),
    created_at DATETIME,
    updated_at DATETIME
);

CREATE TABLE `document` (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    _model VARCHAR(32) NOT NULL,
    name VARCHAR(255),
    slug VARCHAR(191),
    content TEXT,
    summary TEXT,
    status VARCHAR(16) NOT NULL DEFAULT 'normal',
    category_id INTEGER,
    user_id INTEGER,
    cover_id INTEGER,
    parent_id INTEGER,
    view_count INTEGER,
    publish_at DATETIME,
    created_at DATETIME,
    updated_at DATETIME
);
CREATE INDEX document_model ON `document` (_model);

CREATE TABLE `term` (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    _model VARCHAR(32) NOT NULL,
    name VARCHAR(255),
    slug VARCHAR(191),
    parent_id INTEGER,
    sort INTEGER,
    status VARCHAR(16) NOT NULL DEFAULT 'normal',
    created_at DATETIME,
    updated_at DATETIME
);
CREATE INDEX term_model ON `term` (_model);

CREATE TABLE `document_attr` (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    fk INTEGER NOT NULL,
    name VARCHAR(64) NOT NULL,
    value TEXT
);
CREATE INDEX document_attr_fk ON `document_attr` (fk);

CREATE TABLE `term_attr` (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    fk INTEGER NOT NULL,
    name VARCHAR(64) NOT NULL,
    value TEXT
);
CREATE INDEX term_attr_fk ON `term_attr` (fk);

CREATE TABLE `user_role` (user_id INTEGER NOT NULL, role_id INTEGER NOT NULL);
CREATE TABLE `role_task` (role_id INTEGER NOT NULL, task_id INTEGER NOT NULL);
CREATE TABLE `document_term` (document_id INTEGER NOT NULL, term_id INTEGER NOT NULL);
CREATE INDEX document_term_document ON `document_term` (document_id);
