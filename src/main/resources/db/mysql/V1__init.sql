CREATE TABLE `option` (
    id BIGINT PRIMARY KEY AUTO_INCREMENT,
    name VARCHAR(191) NOT NULL UNIQUE,
    value TEXT
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `user` (
    id BIGINT PRIMARY KEY AUTO_INCREMENT,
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
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `role` (
    id BIGINT PRIMARY KEY AUTO_INCREMENT,
    name VARCHAR(64),
    code VARCHAR(64),
    spec VARCHAR(255),
    created_at DATETIME,
    updated_at DATETIME
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `task` (
    id BIGINT PRIMARY KEY AUTO_INCREMENT,
    name VARCHAR(64),
    code VARCHAR(64),
    created_at DATETIME,
    updated_at DATETIME
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `document` (
    id BIGINT PRIMARY KEY AUTO_INCREMENT,
    _model VARCHAR(32) NOT NULL,
    name VARCHAR(255),
    slug VARCHAR(191),
    content TEXT,
    summary TEXT,
    status VARCHAR(16) NOT NULL DEFAULT 'normal',
    category_id BIGINT,
    user_id BIGINT,
    cover_id BIGINT,
    parent_id BIGINT,
    view_count BIGINT,
    publish_at DATETIME,
    created_at DATETIME,
    updated_at DATETIME
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE INDEX document_model ON `document` (_model);

CREATE TABLE `term` (
    id BIGINT PRIMARY KEY AUTO_INCREMENT,
    _model VARCHAR(32) NOT NULL,
    name VARCHAR(255),
    slug VARCHAR(191),
    parent_id BIGINT,
    sort BIGINT,
    status VARCHAR(16) NOT NULL DEFAULT 'normal',
    created_at DATETIME,
    updated_at DATETIME
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE INDEX term_model ON `term` (_model);

CREATE TABLE `document_attr` (
    id BIGINT PRIMARY KEY AUTO_INCREMENT,
    fk BIGINT NOT NULL,
    name VARCHAR(64) NOT NULL,
    value TEXT
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE INDEX document_attr_fk ON `document_attr` (fk);

CREATE TABLE `term_attr` (
    id BIGINT PRIMARY KEY AUTO_INCREMENT,
    fk BIGINT NOT NULL,
    name VARCHAR(64) NOT NULL,
    value TEXT
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE INDEX term_attr_fk ON `term_attr` (fk);

CREATE TABLE `user_role` (user_id BIGINT NOT NULL, role_id BIGINT NOT NULL) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE `role_task` (role_id BIGINT NOT NULL, task_id BIGINT NOT NULL) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE `document_term` (document_id BIGINT NOT NULL, term_id BIGINT NOT NULL) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE INDEX document_term_document ON `document_term` (document_id);
