CREATE TABLE task (TaskNumber VARCHAR(50));
