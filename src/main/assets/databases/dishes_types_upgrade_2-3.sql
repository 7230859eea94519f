INSERT OR IGNORE INTO dishes_types (_id, pid, title, img, ico_img, position, data_bind_id, enabled, from_cache, ver) VALUES (11, 0, 'Первые блюда', '0', 'img', 1, 0, 1, 0, 0);
INSERT OR IGNORE INTO dishes_types (_id, pid, title, img, ico_img, position, data_bind_id, enabled, from_cache, ver) VALUES (111, 11, 'Супы', 'dish_111.jpg', 'dish_111.jpg', 1, 0, 1, 0, 0);
INSERT OR IGNORE INTO dishes_types (_id, pid, title, img, ico_img, position, data_bind_id, enabled, from_cache, ver) VALUES (112, 11, 'Борщи и щи', 'dish_112.jpg', 'dish_112.jpg', 2, 0, 1, 0, 0);
INSERT OR IGNORE INTO dishes_types (_id, pid, title, img, ico_img, position, data_bind_id, enabled, from_cache, ver) VALUES (12, 0, 'Салаты', '2', 'img', 2, 0, 1, 0, 0);
INSERT OR IGNORE INTO dishes_types (_id, pid, title, img, ico_img, position, data_bind_id, enabled, from_cache, ver) VALUES (121, 12, 'Овощные салаты', 'dish_121.jpg', 'dish_121.jpg', 1, 0, 1, 0, 0);
INSERT OR IGNORE INTO dishes_types (_id, pid, title, img, ico_img, position, data_bind_id, enabled, from_cache, ver) VALUES (122, 12, 'Мясные салаты', 'dish_122.jpg', 'dish_122.jpg', 2, 0, 1, 0, 0);
INSERT OR IGNORE INTO dishes_types (_id, pid, title, img, ico_img, position, data_bind_id, enabled, from_cache, ver) VALUES (13, 0, 'Выпечка и десерты', '5', 'img', 3, 0, 1, 0, 0);
INSERT OR IGNORE INTO dishes_types (_id, pid, title, img, ico_img, position, data_bind_id, enabled, from_cache, ver) VALUES (131, 13, 'Пироги', 'dish_131.jpg', 'dish_131.jpg', 1, 0, 1, 0, 0);
INSERT OR IGNORE INTO dishes_types (_id, pid, title, img, ico_img, position, data_bind_id, enabled, from_cache, ver) VALUES (132, 13, 'Десерты', 'dish_132.jpg', 'dish_132.jpg', 2, 0, 1, 0, 0);
